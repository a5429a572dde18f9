/*
 * Builds dependency-injection scopes on top of an Injector and answers lookups against them.
 * Services.Builder wraps an Injector.Builder preset with this package's singleton annotations,
 * optional-injection classifier, annotation-reading descriptors and priority comparator. build
 * adds LogPipe and AnnotationsProvider, and the Services constructor then rebinds the injector so
 * the scope hands itself out as ServiceLocator, Dependencies, Factory and an InstanceLocator. Each
 * lookup delegates to the injector, converting DependencyConstraints to and from
 * InjectionConstraint and InjectorException into DependencyInjectionException.
 */
package oracle.dbtools.common.di;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InjectionConstraints;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.Injectors;
import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.injector.ProviderDescriptor;
import oracle.dbtools.injector.ProviderDescriptorFactory;
import oracle.dbtools.plugin.api.di.AnnotationsProvider;
import oracle.dbtools.plugin.api.di.Instantiator;
import oracle.dbtools.plugin.api.di.PriorityComparator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.di.annotations.RequestScoped;

/**
 * A scope for provided services, backed by an {@code Injector}.
 */
public class Services implements ServiceLocator, Dependencies, Factory, Closeable
{
    /**
     * Collects provider types and fixed instances for a scope by delegating each change to the
     * wrapped Injector.Builder.
     */
    public static class Builder
    {
        /**
         * Bind a class as service provider that supplies various types of services.
         */
        public Builder add(Class<?> type)
        {
            builder.add(type);
            // The descriptor is computed with no ignored service types, only to learn whether the
            // type provides Instantiator.
            ProviderDescriptor descriptor = DESCRIPTORS.descriptor(Collections.<Class<?>>emptySet(), type);
            //If instantiator, register the injectable impl of the constructor
            if (descriptor.provides().contains(Instantiator.class)) {
                try {
                    @SuppressWarnings("unchecked")//class type manufactured from caller's Class object; therefore this cast safe to assert
                    Class<Instantiator<Object>> providerType = (Class<Instantiator<Object>>)type;
                    // The provider class is instantiated here, through its no-argument
                    // constructor, at the moment it is added rather than by the injector; the
                    // result is wrapped and registered as an injector Instantiator with no
                    // constraints.
                    Instantiator<Object> generatedInstantiator = newInstance(providerType);
                    TypeInstantiator injectorInstantiator = new TypeInstantiator(generatedInstantiator);
                    add(oracle.dbtools.injector.Instantiator.class, injectorInstantiator, DependencyConstraints.NO_CONSTRAINTS);
                }
                catch (Throwable t) {
                    //log and continue - do not propagate the exception further
                    FallbackLog.log().warning("Error registered instantiator type: " + type.getName());
                    FallbackLog.log().warning(t);
                }
            }
            // The type stays added to the injector builder even when registering its instantiator
            // failed, because builder.add ran first.
            return this;
        }

        public Builder add(Class<?> provides, Object impl, DependencyConstraints constraints)
        {
            builder.add(provides, impl, convert(constraints));
            return this;
        }

        public Builder add(Iterable<Class<?>> providerTypes)
        {
            for (Class<?> type : providerTypes) {
                add(type);
            }
            return this;
        }

        /**
         * Builds an {@code Services} instance using this builder.
         */
        public Services build()
        {
            // Every scope made by build gets LogPipe and AnnotationsProvider as providers, added
            // after the caller's own types.
            add(LogPipe.class);
            add(AnnotationsProvider.class);
            Injector injector = builder.build();
            // The constructor rebuilds this injector once more to bind the scope's own lookup
            // views.
            Services scope = new Services(injector);
            return scope;
        }

        public Services build(String scopeName) throws CyclicDependencyException
        {
            return name(scopeName).build();
        }

        public Builder ignore(Class<?> serviceType)
        {
            builder.ignore(serviceType);
            return this;
        }

        public Builder load(ClassLoader scope)
        {
            ServiceSet services = ServiceSet.load(scope);
            if (services.isEmpty()) {
                // Finding no providers is an error here, whereas ServiceSet.load simply returns an
                // empty set.
                throw DependencyInjectionException.noProvidersFound();
            }
            // ServiceSet is Iterable, so this resolves to add(Iterable), and each type passes
            // through add(Class).
            return add(services);
        }

        /**
         * Sets a symbolic name used to identify scope, for logging and exception message reporting.
         */
        public Builder name(String name)
        {
            builder.name(name);
            return this;
        }

        /**
         * Sets named attributes associated with this scope.
         */
        public Builder named(Map<String, Object> namedAttributes)
        {
            builder.named(namedAttributes);
            return this;
        }

        public Builder onClose(Runnable onClose)
        {
            builder.onClose(onClose);
            return this;
        }

        public Builder remove(Class<?> providerType)
        {
            builder.remove(providerType);
            return this;
        }

        public Builder set(Class<?> provides, Object impl)
        {
            return set(provides, impl, DependencyConstraints.NO_CONSTRAINTS);
        }

        public Builder set(Class<?> provides, Object impl, DependencyConstraints constraints)
        {
            builder.set(provides, impl, convert(constraints));
            return this;
        }

        /**
         * Registers an additional annotation that marks provider types as singletons.
         */
        public Builder singletonAnnotation(Class<? extends Annotation> singletonAnnotation, boolean rootScopeOnly)
        {
            builder.singletonAnnotation(singletonAnnotation, rootScopeOnly);
            return this;
        }

        private static <T> T newInstance(Class<T> type)
        throws InstantiationException,
        IllegalAccessException,
        IllegalArgumentException,
        InvocationTargetException,
        NoSuchMethodException,
        SecurityException
        {
            // Needs an accessible no-argument constructor; any reflective failure propagates to
            // add(Class), which logs it and continues.
            return type.getDeclaredConstructor().newInstance();
        }

        private Builder()
        {
            this(configuredInjectorBuilder());
        }

        /**
         * Used by extend and modify to wrap builders derived from an existing injector, in place
         * of the freshly configured one from configuredInjectorBuilder.
         */
        private Builder(Injector.Builder builder)
        {
            this.builder = builder;
        }

        private final Injector.Builder builder;
    }

    /**
     * Describes provider types and instance fields using their annotations.
     */
    private static class Descriptors implements ProviderDescriptorFactory
    {

        @Override
        public ProviderDescriptor descriptor(Set<Class<?>> ignoredServiceTypes, Class<?> type)
        {
            // Starts from the injector's default descriptor and wraps it, together with the
            // ignored types and the class, in an AnnotatedProviderDescriptor.
            ProviderDescriptor defaultDescriptor = INJECTORS.providerDescriptorFactory().descriptor(ignoredServiceTypes, type);
            return new AnnotatedProviderDescriptor(defaultDescriptor, ignoredServiceTypes, type);
        }

        public InstanceDescriptor descriptor(Set<Class<?>> ignoredServiceTypes, Field field)
        {
            InstanceDescriptor descriptor = new AnnotatedInstanceDescriptor(ignoredServiceTypes, field);
            // Fields for which the annotated descriptor finds no instance yield null instead of a
            // descriptor.
            if (descriptor.instance() == null) {
                return null;
            }
            return descriptor;
        }

    }

    @SuppressWarnings("unchecked")
    public <T> T acquire(Class<T> service)
    {
        try {
            // The injector returns a holder whose get yields the instance; any InjectorException
            // is passed through DependencyInjectionException.convert before reaching the caller.
            return injector.get(service).get();
        }
        catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T acquire(Class<T> service, DependencyConstraints constraints)
    {
        try {
            return injector.get(service, convert(constraints)).get();
        }
        catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public <T> Iterable<T> acquireAll(Class<T> service, DependencyConstraints constraints)
    {
        return acquireAll(service, constraints, false);
    }

    @Override
    public <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints, boolean ignoreMissingDependencies)
    {
        try {
            return injector.get(type, convert(constraints), ignoreMissingDependencies);
        }
        catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public boolean canProvide(Class<?> type, DependencyConstraints constraints)
    {
        try {
            return injector.canProvide(type, convert(constraints));
        }
        catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public void close() throws IOException
    {
        injector.close();
    }

    public Builder extend()
    {
        // extend and modify differ only in which derived builder the injector returns. Both come
        // back wrapped in this class's Builder, so build still adds LogPipe and
        // AnnotationsProvider and rebinds the scope views.
        return new Builder(injector.extend());
    }

    public Builder modify()
    {
        return new Builder(injector.modify());
    }

    /**
     * Uses this scope's injector to create a new instance of the given type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> type)
    {
        try {
            return injector.newInstance(type);
        }
        catch (InjectorException e) {
            throw DependencyInjectionException.convert(e);
        }
    }

    @Override
    public Iterable<Class<?>> providers(Class<?> type)
    {
        return injector.providers(type);
    }

    @Override
    public <T> Iterable<Map.Entry<DependencyConstraints, T>> providersByConstraint(Class<T> type)
    {
        Iterable<Map.Entry<InjectionConstraint, T>> providers = injector.providersByConstraint(type);
        // Copies into a new list, converting each InjectionConstraint key to DependencyConstraints
        // and keeping the provider value as it is.
        List<Map.Entry<DependencyConstraints, T>> matches = new ArrayList<Map.Entry<DependencyConstraints, T>>();
        for (Map.Entry<InjectionConstraint, T> provider : providers) {
            DependencyConstraints constraints = convert(provider.getKey());
            T value = provider.getValue();
            matches.add(new AbstractMap.SimpleEntry<DependencyConstraints, T>(constraints, value));
        }
        return matches;
    }

    @Override
    public String toString()
    {
        // Prints the injector's name, which is "Root" for a builder from builder() unless name is
        // called.
        return name();
    }

    public String name()
    {
        return injector.name();
    }

    /**
     * Creates a builder for a new scope, configured with the default singleton annotations.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    private static Injector.Builder configuredInjectorBuilder()
    {
        // Provides and RequestScoped are registered with rootScopeOnly false, and
        // ApplicationScoped and Singleton with true. The injector's own constraints object is
        // bound under InjectionConstraints with no constraints.
        return INJECTORS
        .builder(ROOT_SCOPE)
        .singletonAnnotation(Provides.class, false)
        .singletonAnnotation(RequestScoped.class, false)
        .singletonAnnotation(ApplicationScoped.class, true)
        .singletonAnnotation(Singleton.class, true)
        .injectionClassifier(INJECTION_CLASSIFIER)
        .providerDescriptorFactory(DESCRIPTORS)
        .priorityComparator(PRIORITY_COMPARATOR)
        .set(InjectionConstraints.class, INJECTORS.constraints(), InjectionConstraint.NO_CONSTRAINTS);
    }

    private static InjectionConstraint convert(DependencyConstraints constraints)
    {
        return DependencyConstraints.convert(constraints);
    }

    private static DependencyConstraints convert(InjectionConstraint constraint)
    {
        return DependencyConstraints.convert(constraint);
    }

    private Services(Injector injector)
    {
        // self is assigned by its field initializer before this body runs, so the views bound here
        // are non-null. Binding SelfServices instead of this keeps close, extend and modify out of
        // reach of code that looks the scope up.
        this.injector = injector.modify()
        .set(oracle.dbtools.plugin.api.di.InstanceLocator.class,
             new InstanceLocator(),
             InjectionConstraint.NO_CONSTRAINTS)
        .set(ServiceLocator.class,
             self,
             InjectionConstraint.NO_CONSTRAINTS)
        .set(Dependencies.class,
             self,
             InjectionConstraint.NO_CONSTRAINTS)
        .set(Factory.class,
             self,
             InjectionConstraint.NO_CONSTRAINTS)
        .build();
    }

    /**
     * Instances of this class can acquire dependencies from, and present a static type for, a scope,
     * but they cannot be modified as the scope may be.
     */
    private class SelfServices implements ServiceLocator, Dependencies, Factory
    {
        @Override
        public <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints)
        {
            return Services.this.acquireAll(type, constraints);
        }

        @Override
        public <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints, boolean ignoreMissingDependencies)
        {
            return Services.this.acquireAll(type, constraints, ignoreMissingDependencies);
        }

        @Override
        public boolean canProvide(Class<?> type, DependencyConstraints constraints)
        {
            return Services.this.canProvide(type, constraints);
        }

        @Override
        public <T> T newInstance(Class<T> type)
        {
            return Services.this.newInstance(type);
        }

        @Override
        public Iterable<Class<?>> providers(Class<?> type)
        {
            return Services.this.providers(type);
        }

        @Override
        public <T> Iterable<Map.Entry<DependencyConstraints, T>> providersByConstraint(Class<T> type)
        {
            return Services.this.providersByConstraint(type);
        }

        @Override
        public String toString()
        {
            return Services.this.toString();
        }
    }

    private class InstanceLocator implements oracle.dbtools.plugin.api.di.InstanceLocator
    {
        @Override
        public <T> InstanceProvider<T> select(Class<T> type, Annotation... qualifiers)
        {
            DependencyConstraints constraints = DependencyConstraints.constraints(qualifiers);
            // Collects every match with missing dependencies ignored, so an unsatisfied selection
            // returns an empty provider instead of failing; the failure is deferred to
            // InstanceProvider.get.
            Iterable<T> impls = Services.this.self.acquireAll(type, constraints, true);
            return new InstanceProvider<T>(type, constraints, impls);
        }
    }

    /**
     * Answers ambiguity and satisfaction by counting the held matches: more than one match is
     * ambiguous, and zero is unsatisfied.
     */
    private static class InstanceProvider<T> implements oracle.dbtools.plugin.api.di.InstanceProvider<T>
    {
        public T get()
        {
            T instance = Iterables.first(impls);
            if (instance == null) {
                // A null first element is reported as a missing dependency for the selected type
                // and its constraints.
                throw MissingDependencyException.convert(oracle.dbtools.injector.impl.MissingDependencyException.noProvider(null, type, convert(constraints)));
            }
            return instance;
        }

        public boolean isAmbiguous()
        {
            return Iterables.size(impls) > 1;
        }

        public boolean isUnsatisfied()
        {
            return Iterables.size(impls) == 0;
        }

        public Iterator<T> iterator()
        {
            return impls.iterator();
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("InstanceProvider [type=");
            builder.append(type);
            builder.append(", constraints=");
            builder.append(constraints);
            builder.append(", impls=");
            builder.append(impls);
            builder.append("]");
            return builder.toString();
        }

        InstanceProvider(Class<T> type, DependencyConstraints constraints, Iterable<T> impls)
        {
            this.type = type;
            this.constraints = constraints;
            this.impls = impls;
        }

        private final DependencyConstraints constraints;
        private final Iterable<T> impls;
        private final Class<T> type;
    }

    public static final String SERVICES_ATTRIBUTE = Services.class.getName();

    /**
     * Created when Services is first initialized, using the context class loader of the thread
     * that does that initialization.
     */
    static final Injectors INJECTORS = new Injectors(Thread.currentThread().getContextClassLoader());

    private static final Descriptors DESCRIPTORS = new Descriptors();

    private static final OptionalInjectionClassifier INJECTION_CLASSIFIER = new OptionalInjectionClassifier();

    private static final PriorityComparator PRIORITY_COMPARATOR = new PriorityComparator();

    /**
     * Name given to the injector builder that builder() creates; name() replaces it.
     */
    private static final String ROOT_SCOPE = "Root";

    /**
     * The rebuilt injector from the constructor, which carries the self-binding views.
     */
    private final Injector injector;

    /**
     * Read-only view into these services.
     */
    private final SelfServices self = new SelfServices();
}
