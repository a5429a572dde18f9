/*
 * Builds and caches dispatch metadata for handler classes marked with @Dispatches by reflecting
 * over the class, its package, its superclasses and its do-methods. forType asks a Guava
 * LoadingCache, and on a miss the loader resolves the class's API membership and version bounds.
 * It then expands each @PathTemplate into one route per supported API version, with latest and
 * stable aliases for the newest. Next it attaches HTTP methods, inferred from do-methods or listed
 * on the template, and finally applies the class-level shared settings. Each version bound is
 * taken from an explicit string first, then from annotations, then from the API description's
 * defaults.
 */
package oracle.dbtools.http.dispatch;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.di.ServiceLocator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.DeprecatedSince;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.Documentation;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RemovedSince;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.annotations.Transport;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides
@ApplicationScoped
public class MetaDataFactory {

    /**
     * Built with no size or expiry limits, so each class is reflected over once and its metadata
     * is kept for the life of this application-scoped factory.
     */
    private final LoadingCache<Class<?>, DispatchMetaData> cache;



    @Inject
    public MetaDataFactory(Log log, Factory factory) {
        cache = CacheBuilder.newBuilder()
                .build(new DispatchMetaDataLoader(log, factory));
    }



    public DispatchMetaData forType(Class<?> type) {
        try {
            return cache.get(type);
        } catch (ExecutionException | UncheckedExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(e);
        }
    }

    /**
     * Cache loader that does the reflection work; only called by the cache on a miss for a class.
     */
    private static class DispatchMetaDataLoader extends CacheLoader<Class<?>, DispatchMetaData> {

        /**
         * First APIDescriptions the service locator offers, or null. While it is null, api()
         * always returns null and every class is treated as unversioned.
         */
        private final APIDescriptions apiDescriptions;
        private final Factory factory;
        private final Log log;



        private DispatchMetaDataLoader(Log log, Factory factory) {
            this.log = log;
            this.factory = factory;
            // Only a ServiceLocator can enumerate registered instances; any other Factory leaves
            // API versioning off.
            if (this.factory instanceof ServiceLocator) {
                Iterator<APIDescriptions> apiDescriptionsIterator = ((ServiceLocator) this.factory).acquireAll(APIDescriptions.class, DependencyConstraints.NO_CONSTRAINTS).iterator();
                if (apiDescriptionsIterator.hasNext())
                    this.apiDescriptions = apiDescriptionsIterator.next();
                else
                    this.apiDescriptions = null;
            } else
                this.apiDescriptions = null;
        }



        @Override
        public DispatchMetaData load(Class<?> type) throws Exception {
            AnnotatedElement target = type;
            DispatchMetaData.Builder builder = DispatchMetaData.builder();
            Dispatches annotation = target.getAnnotation(Dispatches.class);
            if (annotation == null) {
                log.severe(target + " is not annotated with @" + Dispatches.class.getSimpleName());
                throw new IllegalArgumentException(type.getName());
            }
            String describedBy = describedBy(type);
            try {
                APIDescription api = api(type);
                // A null version string makes each resolver look for an annotation on the class
                // and then fall back to the API's own default.
                APIVersion introducedSince = introducedSince(api, null, type);
                APIVersion deprecatedSince = deprecatedSince(api, null, type);
                APIVersion removedSince = removedSince(api, null, type);

                builder.describedBy(describedBy).apiDescription(api)
                        .introducedSince(introducedSince)
                        .deprecatedSince(deprecatedSince).removedSince(removedSince);

                // Builders are kept mutable here so methods() can add HTTP methods to each before
                // they are built.
                List<PathTemplateMetaData.Builder> pathTemplates = new ArrayList<PathTemplateMetaData.Builder>();
                addPathTemplates(type, annotation, introducedSince, removedSince, api, pathTemplates);

                methods(api, type, pathTemplates);

                for (PathTemplateMetaData.Builder pathTemplate : pathTemplates) {
                    builder.pathTemplate(pathTemplate.build());
                }

                common(target, builder);
            } catch (IllegalArgumentException e) {
            }
            return builder.build();
        }



        protected void addPathTemplates(Class<?> type,
                Dispatches annotation, APIVersion introducedSince,
                APIVersion removedSince, APIDescription api,
                List<PathTemplateMetaData.Builder> pathTemplates) {
            if (null == api) {
                for (PathTemplate pathTemplate : annotation.value()) {
                    PathTemplateMetaData.Builder pathTemplateBuilder = forPathTemplate(null, type, pathTemplate, pathTemplate.value());
                    pathTemplates.add(pathTemplateBuilder);
                }
            } else {
                for (APIVersion ver : api.versions()) {
                    if (ver.compareTo(introducedSince) >= 0 && (null == removedSince || ver.compareTo(removedSince) < 0)) {
                        for (PathTemplate pathTemplate : annotation.value()) {
                            // use version## pathTemplate
                            PathTemplateMetaData.Builder pathTemplateBuilder = forPathTemplate(api, type, pathTemplate,
                                    pathWithAPIPrefix(pathTemplate, api, ver.versionNumber()));
                            pathTemplates.add(pathTemplateBuilder);
                            // The newest version also gets the "latest" and "stable" labels passed
                            // to api.path, each as its own builder with the same settings.
                            if (api.latest().equals(ver)) {
                                pathTemplates.add(forPathTemplate(api, type, pathTemplate, pathWithAPIPrefix(pathTemplate, api, "latest")));
                                pathTemplates.add(forPathTemplate(api, type, pathTemplate, pathWithAPIPrefix(pathTemplate, api, "stable")));
                            }
                        }
                    }
                }
            }
        }

        /**
         * For each method name listed on the template, the inferred do-method metadata is reused
         * when the class has one. Otherwise the listed method gets a copy of its metadata whose
         * handle is the class's service method. The service method is looked up on every call, so
         * a class with no reachable service method fails with IllegalStateException even when
         * every listed method is inferred.
         */
        private void addExplicitMethods(PathTemplateMetaData.Builder pathTemplate, Class<?> type, Map<String, MethodMetaData> inferredMethods, MethodMetaData[] explicitMethods) {
            Method service = serviceMethod(type);
            for (MethodMetaData method : explicitMethods) {
                MethodMetaData existing = inferredMethods.get(method.name());
                if (existing == null) {
                    method = MethodMetaData.builder(method).handle(service).build();
                } else {
                    method = existing;
                }
                pathTemplate.add(method);
            }
        }

        /**
         * Adds every inferred do-method to the template, in the map's iteration order.
         */
        private void addInferredMethods(PathTemplateMetaData.Builder pathTemplate, Map<String, MethodMetaData> inferredMethods) {
            for (Map.Entry<String, MethodMetaData> entry : inferredMethods.entrySet()) {
                MethodMetaData method = entry.getValue();
                pathTemplate.add(method);
            }
        }

        private <T extends Annotation> T annotation(AnnotatedElement target, Class<T> annotationType) {
            T annotation = target.getAnnotation(annotationType);
            if (annotation == null && target instanceof Class && isPackageAnnotation(annotationType)) {
                Package pkg = ((Class<?>) target).getPackage();
                if (pkg != null) {
                    annotation = pkg.getAnnotation(annotationType);
                }
            }
            return annotation;
        }

        private APIDescription api(Class<?> type) {
            BelongsTo belongsTo = type.getAnnotation(BelongsTo.class);
            if (belongsTo != null && this.apiDescriptions != null) {
                String apiName = belongsTo.value();
                APIDescription instance = apiDescriptions.api(apiName);
                if (instance == null) {
                    // TODO: i18n
                    log.fine("The @BelongsTo annotation value specified by " + type.getCanonicalName() + " can not be found. Is " + apiName + " enabled?");
                    throw new IllegalArgumentException(type.getCanonicalName());
                }
                return instance;
            } else
                return null;
        }

        /**
         * Copies each optional annotation onto the builder and leaves unset values alone. It
         * serves both class builders and method builders through HasCommonBuilder, and the package
         * fallback in annotation() applies only to classes.
         */
        @SuppressWarnings({ "PMD" }) private void common(AnnotatedElement target, HasCommonBuilder<?, ?> builder) {
            Accepts accepts = annotation(target, Accepts.class);
            if (accepts != null) {
                builder.accepts(accepts.value());
            }
            CORS cors = annotation(target, CORS.class);
            if (cors != null) {
                builder.cors(cors.value());
                builder.allowedOrigins(cors.allowedOrigins());
            }
            Documentation documentation = annotation(target, Documentation.class);
            if (documentation != null) {
                builder.documentation(documentation.value());
            }
            FrameOptions frameOptions = annotation(target,
                    FrameOptions.class);
            if (frameOptions != null) {
                builder.frameOptions(frameOptions.value());
            }
            PageSize pageSize = annotation(target, PageSize.class);
            if (pageSize != null) {
                builder.pageSize(pageSize.value());
            }
            RequiresPrivilege requiresPrivilege = annotation(target,
                    RequiresPrivilege.class);
            if (requiresPrivilege != null) {
                String name = requiresPrivilege.value();
                // A privilege name without a dot is qualified with the target's package.
                builder.requiresPrivilege(fullyQualified(target, name));
            }
            Transport transport = annotation(target, Transport.class);
            if (transport != null) {
                builder.transport(transport.value());
            }
        }

        @SuppressWarnings({ "PMD" })
        private APIVersion deprecatedSince(APIDescription api, String versionNumber, AnnotatedElement... elements) {
            if (api == null) return null;

            if (NullOrEmpty.nullOrEmpty(versionNumber)) {
                DeprecatedSince deprecatedSince = findAnnotation(DeprecatedSince.class, Arrays.asList(elements));
                if (deprecatedSince == null) {
                    if (api.deprecatedSince() != null) {
                        return api.deprecatedSince();
                    } else {
                        return null;
                    }
                } else {
                    String annotatedVersionNumber = deprecatedSince.value();
                    APIVersion version = api.version(annotatedVersionNumber);
                    return version;
                }
            } else {
                APIVersion version = api.version(versionNumber);
                return version;
            }
        }

        /**
         * An empty describedBy attribute is turned into null, so the builder sees either a real
         * value or none.
         */
        private String describedBy(Class<?> type) {
            BelongsTo belongsTo = type.getAnnotation(BelongsTo.class);
            if (belongsTo == null) return null;

            String describedBy = belongsTo.describedBy();
            return NullOrEmpty.nullOrEmpty(describedBy) ? null : describedBy;
        }

        /**
         * Parses the route pattern and copies every template attribute onto a new builder. A
         * non-empty version string on the template overrides class annotations for that route.
         * Listed methods are upper-cased, so "get" becomes "GET". A parse failure is rethrown with
         * the template in the message, and load() still catches it as an IllegalArgumentException.
         */
        private PathTemplateMetaData.Builder forPathTemplate(APIDescription api, Class<?> type, PathTemplate pathTemplate, String routePatternPath) {
            try {
                PathTemplateMetaData.Builder builder = PathTemplateMetaData.builder(ROUTE_PATTERNS.routePattern(routePatternPath));
                APIVersion introducedSince = introducedSince(api, pathTemplate.introducedSince(), type);
                APIVersion deprecatedSince = deprecatedSince(api, pathTemplate.deprecatedSince(), type);
                APIVersion removedSince = removedSince(api, pathTemplate.removedSince(), type);
                builder.introducedSince(introducedSince);
                builder.deprecatedSince(deprecatedSince);
                builder.removedSince(removedSince);
                builder.accepts(pathTemplate.accepts());
                builder.allowedOrigins(pathTemplate.allowedOrigins());
                builder.cors(pathTemplate.cors());
                builder.documentation(pathTemplate.documentation());
                builder.frameOptions(pathTemplate.frameOptions());
                builder.pageSize(pathTemplate.pageSize());
                builder.pagination(pathTemplate.pagination());
                builder.name(pathTemplate.name());
                builder.transport(pathTemplate.transport());
                String protectedBy = pathTemplate.requiresPrivilege();
                if (protectedBy != null) {
                    builder.requiresPrivilege(protectedBy);
                }
                PathSyntaxPolicy pathValidation = pathTemplate.pathValidation();
                builder.pathValidation(pathValidation);

                for (String method : pathTemplate.methods()) {
                    builder.add(MethodMetaData.builder(method.toUpperCase()).build());
                }

                builder.overlaps(pathTemplate.overlaps());

                return builder;
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Syntax error during parsing pattern of: " + pathTemplate, e);
            }
        }

        /**
         * Any dot marks a name as already qualified. Example: "admin" on a class in package p.q
         * becomes "p.q.admin", while "a.admin" is returned unchanged. If no package is found, the
         * bare name is returned.
         */
        private String fullyQualified(AnnotatedElement target, String name) {
            boolean isFullyQualified = name.indexOf('.') != -1;
            if (isFullyQualified) {
                return name;
            } else {
                Package pkg = null;
                if (target instanceof Package) {
                    pkg = (Package) target;
                } else if (target instanceof Class) {
                    Class<?> type = (Class<?>) target;
                    pkg = type.getPackage();
                } else if (target instanceof Method) {
                    Method method = (Method) target;
                    pkg = method.getDeclaringClass().getPackage();
                }
                StringBuilder fullyQualified = new StringBuilder();
                if (pkg != null) {
                    fullyQualified.append(pkg.getName());
                    fullyQualified.append('.');
                }
                fullyQualified.append(name);
                return fullyQualified.toString();
            }
        }

        /**
         * Collects do-methods from the class and its superclasses into one map keyed by upper-case
         * HTTP method name.
         */
        private Map<String, MethodMetaData> inferredMethods(APIDescription api, Class<?> type) {
            ImmutableMap.Builder<String, MethodMetaData> methods = Immutables.maps().builder();

            inferredMethods(methods, api, type);

            return methods.build();
        }

        /**
         * Stops at HttpServletBase, HttpServlet or Object, so the base servlet classes' own
         * do-methods are never treated as handlers.
         */
        private void inferredMethods(ImmutableMap.Builder<String, MethodMetaData> methods, APIDescription api, Class<?> type) {
            if (HttpServletBase.class.equals(type) || HttpServlet.class.equals(type) || Object.class.equals(type)) {
                return;
            }

            Iterable<Method> declared = Reflections.declaredMethods(type);
            for (Method method : declared) {
                String httpMethodName = isHttpMethod(method);
                if (httpMethodName != null) {
                    // Subclasses are scanned before superclasses and the first entry per name is
                    // kept, so a subclass override takes precedence over the method it overrides.
                    if (methods.get(httpMethodName) == null) {
                        methods.add(httpMethodName, metadata(api, method));
                    }
                }
            }

            // Recurse up the hierarchy
            inferredMethods(methods, api, type.getSuperclass());
        }

        /**
         * Same resolution order as deprecatedSince, except that the API's introducedSince default
         * is returned directly, whether null or not.
         */
        @SuppressWarnings({ "PMD" })
        private APIVersion introducedSince(APIDescription api, String versionNumber, AnnotatedElement... elements) {
            if (api == null) return null;

            if (NullOrEmpty.nullOrEmpty(versionNumber)) {
                IntroducedSince introducedSince = findAnnotation(IntroducedSince.class, Arrays.asList(elements));
                if (introducedSince == null) {
                    return api.introducedSince();
                } else {
                    String annotatedVersionNumber = introducedSince.value();
                    APIVersion version = api.version(annotatedVersionNumber);
                    return version;
                }
            } else {
                APIVersion version = api.version(versionNumber);
                return version;
            }
        }

        /**
         * A method qualifies only if it returns void, is not abstract, takes exactly
         * (HttpServletRequest, HttpServletResponse) or (ServletRequest, ServletResponse), and has
         * a name starting with "do". The rest of the name is upper-cased: doGet gives "GET" and
         * doPatch gives "PATCH". It returns null otherwise.
         */
        private String isHttpMethod(Method method) {
            if (void.class.equals(method.getReturnType())) {
                int modifiers = method.getModifiers();
                if (!Modifier.isAbstract(modifiers)) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (Arrays.equals(HTTP_SERVLET_PARAMETERS, parameterTypes) || Arrays.equals(SERVLET_PARAMETERS, parameterTypes)) {
                        String name = method.getName();
                        if (name.startsWith(DO)) {
                            name = name.substring(DO.length());
                            return name.toUpperCase();
                        }
                    }
                }
            }
            return null;
        }

        private boolean isPackageAnnotation(Class<? extends Annotation> annotationType) {
            Target target = annotationType.getAnnotation(Target.class);
            if (target != null) {
                for (ElementType type : target.value()) {
                    if (ElementType.PACKAGE == type) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Version bounds are looked up on the method first and then on its declaring class. The
         * handle is the do-method itself, so dispatch can invoke it directly.
         */
        private MethodMetaData metadata(APIDescription api, Method method) {
            String httpMethod = isHttpMethod(method);
            Class<?> type = method.getDeclaringClass();
            MethodMetaData.Builder builder = MethodMetaData.builder(httpMethod);
            common(method, builder);
            APIVersion introducedSince = introducedSince(api, null, method, type);
            APIVersion deprecatedSince = deprecatedSince(api, null, method, type);
            APIVersion removedSince = removedSince(api, null, method, type);
            builder.introducedSince(introducedSince);
            builder.deprecatedSince(deprecatedSince);
            builder.removedSince(removedSince);
            builder.handle(method);
            return builder.build();
        }

        private void methods(APIDescription api, Class<?> type, List<PathTemplateMetaData.Builder> pathTemplates) {
            boolean hasMultiplePathTemplates = pathTemplates.size() > 1;
            Map<String, MethodMetaData> inferredMethods = inferredMethods(api, type);
            for (PathTemplateMetaData.Builder pathTemplate : pathTemplates) {
                // Building a throwaway copy is how the methods already put on this builder by
                // forPathTemplate are read.
                MethodMetaData[] explicitMethods = pathTemplate.build().methods();
                if (hasMultiplePathTemplates && explicitMethods.length > 0) {
                    addExplicitMethods(pathTemplate, type, inferredMethods, explicitMethods);
                } else {
                    addInferredMethods(pathTemplate, inferredMethods);
                    addExplicitMethods(pathTemplate, type, inferredMethods, explicitMethods);
                }
                if (pathTemplate.isEmpty()) {
                    throw new IllegalStateException("Could not determine supported HTTP methods for:" + pathTemplate.toString() + " on type: " + type);
                }
            }
        }

        /**
         * Falls back to the raw template value when there is no API or no version label.
         */
        private String pathWithAPIPrefix(PathTemplate pathTemplate, APIDescription api, String version) {
            String path = pathTemplate.value();
            if (null != api && null != version) {
                return api.path(version, path);
            }
            return path;
        }

        /**
         * Same resolution order as deprecatedSince: explicit string, then the first annotated
         * element, then the API's removedSince default.
         */
        @SuppressWarnings({ "PMD" })
        private APIVersion removedSince(APIDescription api, String versionNumber, AnnotatedElement... elements) {
            if (api == null) {
                return null;
            }

            if (NullOrEmpty.nullOrEmpty(versionNumber)) {
                RemovedSince removedSince = findAnnotation(RemovedSince.class, Iterables.iterable(elements));
                if (removedSince == null) {
                    if (api.removedSince() != null) {
                        return api.removedSince();
                    } else {
                        return null;
                    }
                } else {
                    String annotatedVersionNumber = removedSince.value();
                    APIVersion version = api.version(annotatedVersionNumber);
                    return version;
                }
            } else {
                APIVersion version = api.version(versionNumber);
                return version;
            }
        }

        /**
         * Walks up from the class and stops before Object, returning the first declared
         * service(HttpServletRequest, HttpServletResponse). A SecurityException becomes
         * IllegalStateException. If no class declares it, the failure is logged and
         * IllegalStateException is thrown.
         */
        private Method serviceMethod(Class<?> type) {
            Method method = null;
            Class<?> curr = type;
            while (method == null && curr != null && !curr.equals(Object.class)) {
                try {
                    method = curr.getDeclaredMethod(SERVICE, HTTP_SERVLET_PARAMETERS);
                } catch (NoSuchMethodException e) {
                    // That is consider the same as a null method
                } catch (SecurityException e) {
                    throw new IllegalStateException(e);
                }

                // At this point, the method may be null, so try the superclass
                if (method == null) {
                    curr = curr.getSuperclass();
                }
            }

            // NOTE: Shouldn't happen since there should be a default implementation
            // which should get backed up to at the very least HttpServlet
            if (method == null) {
                // TODO: i18n
                log.severe(new StringBuilder().append(type).append(" does not declare a ").append(SERVICE).append(" method").toString());
                throw new IllegalStateException();
            }

            return method;
        }

        /**
         * Returns the first annotation found in iteration order, skipping null elements, or null
         * if none has it.
         */
        private static <T extends Annotation> T findAnnotation(Class<T> annotationType, Iterable<AnnotatedElement> ancestors) {
            for (AnnotatedElement element : ancestors) {
                if (element != null) {
                    T annotation = element.getAnnotation(annotationType);
                    if (annotation != null) {
                        return annotation;
                    }
                }
            }

            return null;
        }

    }

    /**
     * Exact parameter signature shared by the do-method test and the service lookup.
     */
    private static final Class<?>[] HTTP_SERVLET_PARAMETERS = { HttpServletRequest.class, HttpServletResponse.class };

    /**
     * Shared parser that turns path strings into route patterns.
     */
    private static final RoutePatterns ROUTE_PATTERNS = RoutePatterns.getInstance();

    private static final String SERVICE = "service";

    /**
     * The generic servlet signature is also accepted when inferring do-methods.
     */
    private static final Class<?>[] SERVLET_PARAMETERS = { ServletRequest.class, ServletResponse.class };

    private static final String DO = "do";
}
