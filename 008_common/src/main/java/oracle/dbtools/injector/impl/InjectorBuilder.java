/*
 * Collects what a scope registers (provider classes, bound instances, named values, ignored types
 * and close callbacks) and hands them, with the current settings and parent, to a new Scope on
 * each build. Registrations keep their order in a list: add appends, while set removes matching
 * earlier entries and flags the new one as replacing. Each setter replaces the Settings object
 * rather than changing it, so a scope built earlier keeps the settings it got. Root builders come
 * from root; child and sibling builders come from the package-private constructors, and the
 * sibling form copies an existing scope's registrations and shares its Callback objects.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.injector.InjectionClassifier;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.ProviderDescriptorFactory;

/**
 * Collects the registrations of a scope. Building takes a copy, so the builder can go on and be
 * built again.
 */
public final class InjectorBuilder implements Injector.Builder
{
    /**
     * A builder for a root scope: every site is required, providers keep registration order, and no
     * annotation marks singletons until {@link #singletonAnnotation(Class, boolean)} says so.
     */
    public static Injector.Builder root(String name, ClassLoader messages, ProviderDescriptorFactory descriptors)
    {
        // Singletons start as an empty map, the classifier answers REQUIRED for any site, and the
        // comparator calls every pair equal, so a stable sort leaves providers in registration
        // order.
        Settings settings = new Settings(new LinkedHashMap<>(), sites -> InjectionClassifier.InjectionKind.REQUIRED, descriptors, (a, b) -> 0,
                                         messages);
        // The root builder has no parent scope.
        return new InjectorBuilder(null, settings, name);
    }

    /**
     * A builder for a child scope of the parent.
     */
    InjectorBuilder(Scope parent, Settings settings, String name)
    {
        this.parent = parent;
        this.settings = settings;
        this.name = name;
    }

    /**
     * A builder holding the registrations of an existing scope, for a sibling copy of it.
     */
    InjectorBuilder(Scope origin, List<Registration> registrations, Map<String, Object> named, Set<Class<?>> ignored, List<Callback> callbacks)
    {
        // The copy takes the origin's parent, settings and name, so it becomes a sibling rather
        // than a child.
        this(origin.parent(), origin.settings(), origin.name());
        this.registrations.addAll(registrations);
        this.named.putAll(named);
        this.ignored.addAll(ignored);
        // The Callback objects themselves are shared, not recreated, which is what lets runOnce
        // run each callback only once across both scopes.
        this.callbacks.addAll(callbacks);
    }

    @Override
    public Injector.Builder add(Class<?> providerType)
    {
        Objects.requireNonNull(providerType);
        // Providers are compared by identity; a class that is already registered leaves the list
        // unchanged, so its position stays where the first add put it.
        for (Registration registration : registrations) {
            if (registration.providerType == providerType) {
                return this;
            }
        }
        registrations.add(new Registration(providerType, null, null, null, false));
        return this;
    }

    @Override
    public Injector.Builder add(Class<?> provides, Object instance, InjectionConstraint constraint)
    {
        // A null constraint binds as NO_CONSTRAINTS; replaces is false, so this instance sits
        // beside others of the same type and constraint.
        registrations.add(new Registration(null, Objects.requireNonNull(provides), Objects.requireNonNull(instance), constraint(constraint), false));
        return this;
    }

    @Override
    public Injector build()
    {
        return new Scope(parent, settings, name, registrations, named, ignored, callbacks);
    }

    @Override
    public Injector.Builder ignore(Class<?> serviceType)
    {
        ignored.add(Objects.requireNonNull(serviceType));
        return this;
    }

    @Override
    public Injector.Builder injectionClassifier(InjectionClassifier classifier)
    {
        settings = settings.classifier(Objects.requireNonNull(classifier));
        return this;
    }

    @Override
    public Injector.Builder name(String name)
    {
        this.name = name;
        return this;
    }

    @Override
    public Injector.Builder named(Map<String, Object> namedValues)
    {
        for (Map.Entry<String, Object> value : namedValues.entrySet()) {
            // Entries with a null key or value are skipped; a later value for the same key
            // overwrites an earlier one.
            if (value.getKey() != null && value.getValue() != null) {
                named.put(value.getKey(), value.getValue());
            }
        }
        return this;
    }

    @Override
    public Injector.Builder onClose(Runnable onClose)
    {
        // Each runnable gets its own Callback, so adding the same runnable twice runs it twice.
        callbacks.add(new Callback(Objects.requireNonNull(onClose)));
        return this;
    }

    @Override
    public Injector.Builder priorityComparator(Comparator<Class<?>> comparator)
    {
        settings = settings.order(Objects.requireNonNull(comparator));
        return this;
    }

    @Override
    public Injector.Builder providerDescriptorFactory(ProviderDescriptorFactory factory)
    {
        settings = settings.descriptors(Objects.requireNonNull(factory));
        return this;
    }

    @Override
    public Injector.Builder remove(Class<?> providerType)
    {
        // Matches by identity against the provider class; instance registrations, whose
        // providerType is null, are not touched when a non-null class is given.
        registrations.removeIf(registration -> registration.providerType == providerType);
        return this;
    }

    @Override
    public Injector.Builder set(Class<?> provides, Object instance, InjectionConstraint constraint)
    {
        InjectionConstraint bound = constraint(constraint);
        // Registrations with the same type and an equal constraint are removed, whether they came
        // from add or set. Class registrations have a null provides, so the identity test passes
        // them over before their null constraint is read.
        registrations.removeIf(registration -> registration.provides == provides && registration.constraint.equals(bound));
        if (instance != null) {
            // a null instance (for example no system console) binds nothing
            registrations.add(new Registration(null, Objects.requireNonNull(provides), instance, bound, true));
        }
        return this;
    }

    @Override
    public Injector.Builder singletonAnnotation(Class<? extends Annotation> singletonAnnotation, boolean rootScopeOnly)
    {
        settings = settings.singleton(Objects.requireNonNull(singletonAnnotation), rootScopeOnly);
        return this;
    }

    @Override
    public String toString()
    {
        return "Injector.Builder [name=" + name + "]";
    }

    private static InjectionConstraint constraint(InjectionConstraint constraint)
    {
        return constraint == null ? InjectionConstraint.NO_CONSTRAINTS : constraint;
    }

    /**
     * A close callback. Scopes copied from one another share the object, so it runs once.
     */
    static final class Callback
    {
        Callback(Runnable callback)
        {
            this.callback = callback;
        }

        /**
         * Runs the callback unless it already ran.
         */
        void runOnce()
        {
            boolean first;
            // The flag is tested and set under the lock so only one caller sees first, while the
            // callback itself runs outside the lock. If the callback throws, done is already true,
            // so it is not retried.
            synchronized (this) {
                first = !done;
                done = true;
            }
            if (first) {
                callback.run();
            }
        }

        private final Runnable callback;

        private boolean done;
    }

    /**
     * One registration: a provider class, or an instance of a service type.
     */
    static final class Registration
    {
        /**
         * A class registration has only providerType set, with provides, instance and constraint
         * null; an instance registration has providerType null.
         */
        Registration(Class<?> providerType, Class<?> provides, Object instance, InjectionConstraint constraint, boolean replaces)
        {
            this.providerType = providerType;
            this.provides = provides;
            this.instance = instance;
            this.constraint = constraint;
            this.replaces = replaces;
        }

        final InjectionConstraint constraint;

        final Object instance;

        final Class<?> provides;

        final Class<?> providerType;

        /**
         * Whether the instance hides other bindings of its type and constraint.
         */
        final boolean replaces;
    }

    /**
     * The settings a scope passes on to its children.
     */
    static final class Settings
    {
        Settings(Map<Class<? extends Annotation>, Boolean> singletons, InjectionClassifier classifier, ProviderDescriptorFactory descriptors,
                 Comparator<Class<?>> order, ClassLoader messages)
        {
            this.singletons = singletons;
            this.classifier = classifier;
            this.descriptors = descriptors;
            this.order = order;
            this.messages = messages;
        }

        Settings classifier(InjectionClassifier classifier)
        {
            return new Settings(singletons, classifier, descriptors, order, messages);
        }

        Settings descriptors(ProviderDescriptorFactory descriptors)
        {
            return new Settings(singletons, classifier, descriptors, order, messages);
        }

        Settings order(Comparator<Class<?>> order)
        {
            return new Settings(singletons, classifier, descriptors, order, messages);
        }

        Settings singleton(Class<? extends Annotation> annotation, boolean rootScopeOnly)
        {
            // Copies the map so that Settings objects already held by built scopes or other
            // builders keep their singleton annotations. Putting an annotation again overwrites
            // its rootScopeOnly flag.
            Map<Class<? extends Annotation>, Boolean> more = new LinkedHashMap<>(singletons);
            more.put(annotation, rootScopeOnly);
            return new Settings(more, classifier, descriptors, order, messages);
        }

        final InjectionClassifier classifier;

        final ProviderDescriptorFactory descriptors;

        /**
         * The class loader that the injector's message bundle is read from.
         */
        final ClassLoader messages;

        final Comparator<Class<?>> order;

        /**
         * The singleton annotations, each with whether its instances live in the root scope.
         */
        final Map<Class<? extends Annotation>, Boolean> singletons;
    }

    private final List<Callback> callbacks = new ArrayList<>();

    /**
     * The service types made unavailable, kept in insertion order without duplicates.
     */
    private final Set<Class<?>> ignored = new LinkedHashSet<>();

    private String name;

    private final Map<String, Object> named = new LinkedHashMap<>();

    /**
     * Null for a root builder.
     */
    private final Scope parent;

    private final List<Registration> registrations = new ArrayList<>();

    private Settings settings;
}
