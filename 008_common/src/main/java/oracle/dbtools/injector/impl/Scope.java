/*
 * Resolves the registrations given at construction into bindings once, then answers each lookup by
 * walking from this scope up through its parents in candidates, and makes instances on demand
 * through instance and create. Creation fills constructor or instantiator parameters through
 * argument, which calls candidates and instance again, so dependencies are made recursively. A
 * thread-local stack of scope and class pairs being created turns a repeated pair into a
 * cyclic-dependency error. Singletons live in a per-scope map guarded by its own lock, and root
 * singletons are held by the outermost scope.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Named;
import javax.inject.Qualifier;

import oracle.dbtools.common.reflect.Constructors;
import oracle.dbtools.injector.InjectionClassifier.InjectionKind;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.injector.Instantiator;
import oracle.dbtools.injector.ProviderDescriptor;
import oracle.dbtools.plugin.api.di.Annotations;

/**
 * A built scope: its bindings, its parent, and the singletons made in it.
 * <p>
 * A lookup gathers the matching bindings of this scope and then of each parent, leaving out those
 * hidden by a {@code set} (or a named value) in a nearer scope and provider classes already seen,
 * and sorts them stably by priority. A provider class is created when first asked for: once in the
 * root scope if a root-scope singleton annotation marks it, once in the asking scope if another
 * singleton annotation marks it, else anew each time. Its constructor arguments come from the
 * scope that creates it.
 */
final class Scope implements Injector
{
    Scope(Scope parent, InjectorBuilder.Settings settings, String name, List<InjectorBuilder.Registration> registrations,
          Map<String, Object> named, Set<Class<?>> ignored, List<InjectorBuilder.Callback> callbacks)
    {
        this.parent = parent;
        this.settings = settings;
        this.name = name;
        this.registrations = new ArrayList<>(registrations);
        // Copies are taken, so later changes to the builder's collections do not reach this scope.
        this.named = new LinkedHashMap<>(named);
        this.ignored = new LinkedHashSet<>(ignored);
        this.callbacks = new ArrayList<>(callbacks);
        // Must come last: resolve reads the fields set above and fills replacements, which its
        // initializer has already created.
        this.bindings = resolve();
    }

    @Override
    public boolean canProvide(Class<?> type, InjectionConstraint constraint)
    {
        // Only matching is checked, so this is true even when the instance later fails to be made.
        return !candidates(type, constraint).isEmpty();
    }

    @Override
    public void close()
    {
        for (InjectorBuilder.Callback callback : callbacks) {
            try {
                // A failing callback is logged at WARNING and the rest still run, in list order.
                callback.runOnce();
            }
            catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Close callback of scope " + name + " failed", e);
            }
        }
    }

    @Override
    public Injector.Builder extend()
    {
        return new InjectorBuilder(this, settings, name);
    }

    @Override
    public <T> Instances<T> get(Class<T> type)
    {
        return get(type, InjectionConstraint.NO_CONSTRAINTS);
    }

    @Override
    public <T> Instances<T> get(Class<T> type, InjectionConstraint constraint)
    {
        return get(type, constraint, false);
    }

    @Override
    public <T> Instances<T> get(Class<T> type, InjectionConstraint constraint, boolean ignoreMissingDependencies)
    {
        // No instance is made here; Found creates them when get or its iterator asks.
        return new Found<T>(type, constraint, candidates(type, constraint), ignoreMissingDependencies);
    }

    @Override
    public Injector.Builder modify()
    {
        return new InjectorBuilder(this, registrations, named, ignored, callbacks);
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> type)
    {
        // The type need not be bound in any scope; create uses a bound Instantiator or the
        // injectable constructor.
        return (T)create(type, null);
    }

    @Override
    public Iterable<Class<?>> providers(Class<?> type)
    {
        List<Class<?>> providers = new ArrayList<>();
        for (Binding binding : candidates(type, InjectionConstraint.ANY_CONSTRAINTS)) {
            // Set, added and named instances have no provider class and are left out.
            if (binding.providerType != null) {
                providers.add(binding.providerType);
            }
        }
        return providers;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Iterable<Map.Entry<InjectionConstraint, T>> providersByConstraint(Class<T> type)
    {
        List<Map.Entry<InjectionConstraint, T>> providers = new ArrayList<>();
        for (Binding binding : candidates(type, InjectionConstraint.ANY_CONSTRAINTS)) {
            try {
                // The instance comes through the binding's lifetime, so singletons are shared, and
                // the entry is keyed by the binding's own constraint.
                providers.add(new AbstractMap.SimpleImmutableEntry<>(binding.constraint, (T)instance(binding)));
            }
            catch (RuntimeException e) {
                // A binding that fails for a missing dependency is dropped from the result; any
                // other failure propagates.
                skipOrThrow(binding, e);
            }
        }
        return providers;
    }

    @Override
    public String toString()
    {
        return "Scope [name=" + name + "]";
    }

    Scope parent()
    {
        return parent;
    }

    InjectorBuilder.Settings settings()
    {
        return settings;
    }

    /**
     * The matching bindings visible from this scope, in priority order.
     */
    private List<Binding> candidates(Class<?> type, InjectionConstraint constraint)
    {
        // Bindings store boxed types, so asking for int.class matches a binding for Integer.
        Class<?> wanted = box(type);
        List<Binding> found = new ArrayList<>();
        List<Scope> path = new ArrayList<>();
        // An ignored type in any scope on the path hides everything, even bindings of nearer
        // scopes.
        for (Scope scope = this; scope != null; scope = scope.parent) {
            if (scope.ignored.contains(wanted)) {
                return Collections.emptyList();
            }
        }
        Set<Class<?>> seenProviders = new HashSet<>();
        Set<String> seenNames = new HashSet<>();
        for (Scope scope = this; scope != null; scope = scope.parent) {
            path.add(scope);
            for (Binding binding : scope.bindings) {
                if (!binding.provides(wanted) || !constraint.matches(binding.constraint)) {
                    continue;
                }
                // Scopes are walked from this one outward, so a provider class bound in both this
                // scope and a parent counts once, as the nearer binding.
                if (binding.providerType != null && !seenProviders.add(binding.providerType)) {
                    continue;
                }
                // seenNames grows only after a scope's bindings are checked, so a name shadows
                // values of the same name in parents but never the scope's own.
                if (binding.name != null && seenNames.contains(binding.name)) {
                    continue;
                }
                if (!hidden(path, scope, binding, wanted)) {
                    found.add(binding);
                }
            }
            seenNames.addAll(scope.named.keySet());
        }
        // List.sort is stable, so bindings of equal priority keep their found order: this scope's
        // by index, then each parent's.
        found.sort((a, b) -> settings.order.compare(a.rankType(), b.rankType()));
        return found;
    }

    /**
     * Whether a {@code set} in a scope between this one and the owner of the binding replaces it.
     */
    private static boolean hidden(List<Scope> path, Scope owner, Binding binding, Class<?> wanted)
    {
        for (Scope scope : path) {
            for (Binding replacement : scope.replacements) {
                if (replacement != binding && box(replacement.declaredType) == wanted && replacement.constraint.equals(binding.constraint)
                    && (scope != owner || binding.index < replacement.index)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The instance of a binding, as seen from this scope.
     */
    private Object instance(Binding binding)
    {
        if (binding.providerType == null) {
            // Ready-made and named bindings hand back the same stored object each time.
            return binding.instance;
        }
        switch (binding.lifetime) {
            case ROOT:
                // create then runs on the root, so the constructor arguments of a root singleton
                // resolve from the root scope and cannot use bindings of child scopes.
                return root().singleton(binding);
            case SCOPE:
                return singleton(binding);
            default:
                return create(binding.providerType, binding.constructor);
        }
    }

    private Object singleton(Binding binding)
    {
        // Creation happens under the lock, so two threads asking for one scope singleton get a
        // single instance. A singleton that needs another singleton of the same scope re-enters
        // the lock on its own thread, which Java allows. Entries are keyed by provider class, so
        // one class bound twice in a scope yields one instance.
        synchronized (singletons) {
            Object existing = singletons.get(binding.providerType);
            if (existing == null) {
                existing = create(binding.providerType, binding.constructor);
                singletons.put(binding.providerType, existing);
            }
            return existing;
        }
    }

    private Scope root()
    {
        Scope root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    /**
     * Creates an instance, through an {@link Instantiator} bound for the type if there is one, else
     * through its injectable constructor.
     */
    private Object create(Class<?> type, Constructor<?> known)
    {
        List<Object[]> creating = CREATING.get();
        // A cycle is a scope and class pair already on this thread's stack. Example: A needs B,
        // which needs A, all in one scope; the stack holds A, B, so the cycle reported is [A, B,
        // A]. The same class made in two different scopes is not a cycle.
        for (int i = 0; i < creating.size(); i++) {
            if (creating.get(i)[0] == this && creating.get(i)[1] == type) {
                List<Class<?>> cycle = new ArrayList<>();
                for (Object[] step : creating.subList(i, creating.size())) {
                    cycle.add((Class<?>)step[1]);
                }
                cycle.add(type);
                throw new CyclicDependencyException(settings.messages, cycle);
            }
        }
        creating.add(new Object[] { this, type });
        try {
            // An Instantiator bound in this or a parent scope is used ahead of the constructor,
            // even one passed in as known.
            Instantiator<?> instantiator = instantiator(type);
            if (instantiator != null) {
                Object[] arguments = arguments(type, instantiator.genericParameterTypes(), instantiator.parameterAnnotations());
                try {
                    return instantiator.newInstance(arguments);
                }
                catch (InstantiationException | IllegalAccessException e) {
                    // Only these checked failures are wrapped; runtime exceptions from the
                    // instantiator pass through unchanged.
                    throw notCreated(type, e);
                }
            }
            Constructor<?> constructor = known == null ? constructor(type) : known;
            Object[] arguments = arguments(type, CONSTRUCTORS.getGenericParameterTypes(constructor), CONSTRUCTORS.getParameterAnnotations(constructor));
            try {
                return constructor.newInstance(arguments);
            }
            catch (InvocationTargetException e) {
                // The reflective wrapper is removed, so callers such as skipOrThrow see the
                // constructor's own runtime exception or error; only a checked cause is wrapped.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                }
                if (cause instanceof Error) {
                    throw (Error)cause;
                }
                throw notCreated(type, cause);
            }
            catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
                throw notCreated(type, e);
            }
        }
        finally {
            // Pops this entry whether creation succeeded or threw, so the stack stays balanced for
            // later lookups on the thread.
            creating.remove(creating.size() - 1);
        }
    }

    private Constructor<?> constructor(Class<?> type)
    {
        try {
            return CONSTRUCTORS.constructor(type);
        }
        catch (IllegalArgumentException e) {
            // The IllegalArgumentException from Constructors is kept as the cause under a
            // localized message.
            throw new InjectorException(new InjectorMessage(settings.messages, "NO_CONSTRUCTOR",
                    "{0} has no constructor marked @Inject and no constructor without parameters", type), e);
        }
    }

    private InjectorException notCreated(Class<?> type, Throwable cause)
    {
        return new InjectorException(new InjectorMessage(settings.messages, "NOT_CREATED", "Cannot create {0}: {1}", type, cause), cause);
    }

    /**
     * The instantiator bound for a type in this scope or the nearest parent that has one.
     */
    private Instantiator<?> instantiator(Class<?> type)
    {
        for (Scope scope = this; scope != null; scope = scope.parent) {
            for (Binding binding : scope.bindings) {
                // The match is by identity, so an Instantiator for a supertype or a subtype is not
                // used.
                if (binding.instance instanceof Instantiator && ((Instantiator<?>)binding.instance).type() == type) {
                    return (Instantiator<?>)binding.instance;
                }
            }
        }
        return null;
    }

    private Object[] arguments(Class<?> type, Type[] parameterTypes, Annotation[][] parameterAnnotations)
    {
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            // When the annotation array is shorter, the remaining parameters get no annotations
            // and so no constraints.
            Annotation[] annotations = i < parameterAnnotations.length ? parameterAnnotations[i] : new Annotation[0];
            // Parameters are numbered from 1 in the site text, e.g. parameter 2 of the class name,
            // for the missing-dependency message.
            arguments[i] = argument(parameterTypes[i], annotations, "parameter " + (i + 1) + " of " + type.getName());
        }
        return arguments;
    }

    /**
     * Resolves one injection site: an {@code Iterable<T>} gets every instance of {@code T}; an
     * optional site gets the first instance that can be made, else {@code null}; a required site
     * gets the first instance.
     */
    private Object argument(Type type, Annotation[] annotations, String site)
    {
        // Every parameter annotation goes to the builder, not only those marked @Qualifier as in
        // classConstraint.
        InjectionConstraint.Builder qualifiers = InjectionConstraint.NO_CONSTRAINTS.modify();
        for (Annotation annotation : annotations) {
            qualifiers.constraint(annotation);
        }
        InjectionConstraint constraint = qualifiers.build();
        Class<?> element = iterableElement(type);
        if (element != null) {
            List<Object> all = new ArrayList<>();
            // Every candidate is made, with no skipping, so one provider whose dependency is
            // missing makes the whole argument fail.
            for (Binding binding : candidates(element, constraint)) {
                all.add(instance(binding));
            }
            return Collections.unmodifiableList(all);
        }
        Class<?> raw = raw(type);
        List<Binding> found = candidates(raw, constraint);
        // An optional site tries candidates in priority order and skips those failing for a
        // missing dependency. If none can be made, a primitive parameter gets its default value
        // from a one-element array, e.g. 0 or false, and any other parameter gets null.
        if (settings.classifier.classify(annotations) == InjectionKind.OPTIONAL) {
            for (Binding binding : found) {
                try {
                    return instance(binding);
                }
                catch (RuntimeException e) {
                    skipOrThrow(binding, e);
                }
            }
            return raw.isPrimitive() ? Array.get(Array.newInstance(raw, 1), 0) : null;
        }
        if (found.isEmpty()) {
            // Only the first candidate of a required site is made, and a failure while making it
            // propagates.
            throw MissingDependencyException.noProvider(settings.messages, site, raw, constraint);
        }
        return instance(found.get(0));
    }

    /**
     * Returns if the failure to make the instance of a binding comes from a dependency that is not
     * available, else throws it.
     */
    private void skipOrThrow(Binding binding, RuntimeException e)
    {
        // Walks the cause chain, so a MissingDependencyException wrapped in other exceptions still
        // counts; the loop stops at a cause that is its own cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof MissingDependencyException) {
                LOG.log(Level.FINE, "Skipping " + binding + " in scope " + name + ": " + t.getMessage());
                return;
            }
            if (t == t.getCause()) {
                break;
            }
        }
        throw e;
    }

    /**
     * Turns the registrations into bindings: provider classes that can be created, the instances
     * of their static fields, set and added instances, and named values.
     */
    private List<Binding> resolve()
    {
        List<Binding> resolved = new ArrayList<>();
        for (InjectorBuilder.Registration registration : registrations) {
            // A registration without a provider class is a set or added instance, bound only as
            // its declared type. Its index is its position in resolved, which hidden compares.
            if (registration.providerType == null) {
                resolved.add(new Binding(Collections.<Class<?>>singleton(registration.provides), registration.provides, registration.instance,
                                         registration.constraint, null, resolved.size()));
                if (registration.replaces) {
                    // Only replacing registrations go into replacements; the binding just added is
                    // the last element of resolved.
                    replacements.add(resolved.get(resolved.size() - 1));
                }
            }
            else {
                resolve(registration.providerType, resolved);
            }
        }
        for (Map.Entry<String, Object> value : named.entrySet()) {
            // Named values are bound after all registrations, as their runtime class, under a
            // @Named constraint with their key.
            Binding binding = new Binding(Collections.<Class<?>>singleton(value.getValue().getClass()), null, value.getValue(),
                                          namedConstraint(value.getKey()), value.getKey(), resolved.size());
            resolved.add(binding);
        }
        return resolved;
    }

    private void resolve(Class<?> type, List<Binding> resolved)
    {
        try {
            ProviderDescriptor descriptor = settings.descriptors.descriptor(ignored, type);
            int modifiers = type.getModifiers();
            // Interfaces, enums, abstract classes, arrays, primitives and non-static member
            // classes are never instantiated, but their static fields are still scanned below.
            boolean creatable = !type.isInterface() && !type.isEnum() && !type.isPrimitive() && !type.isArray() && !Modifier.isAbstract(modifiers)
                                && !(type.isMemberClass() && !Modifier.isStatic(modifiers));
            if (creatable && !descriptor.provides().isEmpty()) {
                Constructor<?> constructor = null;
                try {
                    constructor = CONSTRUCTORS.constructor(type);
                }
                catch (IllegalArgumentException e) {
                    // A class without a usable constructor is warned about once and gets no class
                    // binding; its static fields still count.
                    warnOnce(type, e.getMessage());
                }
                if (constructor != null) {
                    resolved.add(new Binding(type, descriptor.provides(), classConstraint(type), lifetime(type), constructor, resolved.size()));
                }
            }
            for (Field field : type.getDeclaredFields()) {
                // Only annotated static fields are examined; a field whose descriptor gives a null
                // instance or no provided types is not bound.
                if (Modifier.isStatic(field.getModifiers()) && field.getAnnotations().length > 0) {
                    InstanceDescriptor instance = settings.descriptors.descriptor(ignored, field);
                    if (instance != null && instance.instance() != null && !instance.provides().isEmpty()) {
                        resolved.add(new Binding(instance.provides(), null, instance.instance(), instance.constraint(), null, resolved.size()));
                    }
                }
            }
        }
        catch (LinkageError e) {
            // A class whose loading or linking fails is left out with a single warning; bindings
            // already added for it stay.
            warnOnce(type, e.toString());
        }
    }

    private Lifetime lifetime(Class<?> type)
    {
        Lifetime lifetime = Lifetime.NEW;
        // A root-scope singleton annotation returns at once; any other singleton annotation gives
        // SCOPE unless a root one is found later. A class carrying both kinds is therefore ROOT.
        for (Map.Entry<Class<? extends Annotation>, Boolean> singleton : settings.singletons.entrySet()) {
            if (type.isAnnotationPresent(singleton.getKey())) {
                if (singleton.getValue()) {
                    return Lifetime.ROOT;
                }
                lifetime = Lifetime.SCOPE;
            }
        }
        return lifetime;
    }

    private static InjectionConstraint classConstraint(Class<?> type)
    {
        InjectionConstraint.Builder constraint = InjectionConstraint.NO_CONSTRAINTS.modify();
        for (Annotation annotation : type.getAnnotations()) {
            // Only annotations whose own type is marked @Qualifier constrain a provider class.
            if (annotation.annotationType().isAnnotationPresent(Qualifier.class)) {
                constraint.constraint(annotation);
            }
        }
        return constraint.build();
    }

    private static InjectionConstraint namedConstraint(String name)
    {
        return InjectionConstraint.NO_CONSTRAINTS.modify().constraint(Annotations.INSTANCE.literal(Named.class, name)).build();
    }

    private static void warnOnce(Class<?> type, String reason)
    {
        // WARNED is static and shared by all scopes and threads, so each class is reported once
        // for the life of the Scope class.
        if (WARNED.add(type)) {
            LOG.warning("Provider class " + type.getName() + " cannot be used: " + reason);
        }
    }

    /**
     * The element type of an {@code Iterable<T>} site, or {@code null} for any other site.
     */
    private static Class<?> iterableElement(Type type)
    {
        // Only a site declared exactly as Iterable<T> collects all instances; List<T> or a raw
        // Iterable is treated as a single dependency.
        if (type instanceof ParameterizedType && ((ParameterizedType)type).getRawType() == Iterable.class) {
            return raw(((ParameterizedType)type).getActualTypeArguments()[0]);
        }
        return null;
    }

    /**
     * Reduces a generic type to a class: a wildcard or type variable takes its first bound, e.g. ?
     * extends Number gives Number and an unbounded T gives Object. A generic array becomes the
     * array class of its reduced component.
     */
    private static Class<?> raw(Type type)
    {
        if (type instanceof Class) {
            return (Class<?>)type;
        }
        if (type instanceof ParameterizedType) {
            return raw(((ParameterizedType)type).getRawType());
        }
        if (type instanceof WildcardType) {
            return raw(((WildcardType)type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>)type).getBounds();
            return bounds.length == 0 ? Object.class : raw(bounds[0]);
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(raw(((GenericArrayType)type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }

    private static Class<?> box(Class<?> type)
    {
        // A one-element primitive array holds the default value, whose boxed class is the wrapper;
        // for example, int gives Integer.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }

    /**
     * When the instance of a provider class is made, and in which scope.
     */
    private enum Lifetime
    {
        /**
         * Once, in the root scope.
         */
        ROOT,
        /**
         * Once in each scope that asks for it.
         */
        SCOPE,
        /**
         * Each time it is asked for.
         */
        NEW
    }

    /**
     * A provider class, or a ready-made instance, bound in a scope.
     */
    private static final class Binding
    {
        /**
         * A provider class.
         */
        Binding(Class<?> providerType, Set<Class<?>> provides, InjectionConstraint constraint, Lifetime lifetime, Constructor<?> constructor, int index)
        {
            this.providerType = providerType;
            // Provided types are boxed so they compare equal to the boxed types that lookups use.
            this.provides = boxed(provides);
            this.constraint = constraint;
            this.lifetime = lifetime;
            this.constructor = constructor;
            this.index = index;
            this.instance = null;
            this.declaredType = null;
            this.name = null;
        }

        /**
         * A ready-made instance; a named value if the name is given.
         */
        Binding(Set<Class<?>> provides, Class<?> declaredType, Object instance, InjectionConstraint constraint, String name, int index)
        {
            this.provides = boxed(provides);
            this.declaredType = declaredType;
            this.instance = instance;
            this.constraint = constraint;
            this.name = name;
            this.index = index;
            this.providerType = null;
            this.lifetime = null;
            this.constructor = null;
        }

        /**
         * Whether this binding provides the (boxed) type. A named value provides every type its
         * value is an instance of.
         */
        boolean provides(Class<?> wanted)
        {
            if (name != null) {
                return wanted.isInstance(instance);
            }
            return provides.contains(wanted);
        }

        /**
         * The class whose priority ranks this binding.
         */
        Class<?> rankType()
        {
            // Instances are ranked by their runtime class, so two instances of one class tie and
            // keep their found order.
            return providerType != null ? providerType : instance.getClass();
        }

        @Override
        public String toString()
        {
            if (providerType != null) {
                return providerType.getName();
            }
            // Named values show their name, other instances their constraint, followed by the
            // runtime class.
            return (name != null ? "@Named(" + name + ") " : constraint + " ") + instance.getClass().getName();
        }

        private static Set<Class<?>> boxed(Set<Class<?>> types)
        {
            Set<Class<?>> boxed = new HashSet<>();
            for (Class<?> type : types) {
                boxed.add(box(type));
            }
            return boxed;
        }

        final InjectionConstraint constraint;

        final Constructor<?> constructor;

        /**
         * The type a set or added instance was bound as.
         */
        final Class<?> declaredType;

        /**
         * Position in the owning scope's resolved list when the binding was made; hidden uses it
         * to tell earlier from later registrations in one scope.
         */
        final int index;

        final Object instance;

        final Lifetime lifetime;

        final String name;

        final Class<?> providerType;

        final Set<Class<?>> provides;
    }

    /**
     * The instances of a lookup; made when asked for.
     */
    private final class Found<T> implements Instances<T>
    {
        Found(Class<T> type, InjectionConstraint constraint, List<Binding> bindings, boolean ignoreMissingDependencies)
        {
            this.type = type;
            this.constraint = constraint;
            this.bindings = bindings;
            this.ignoreMissingDependencies = ignoreMissingDependencies;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get()
        {
            // Only the first candidate is made, and a failure while making it propagates even when
            // ignoreMissingDependencies is set.
            if (bindings.isEmpty()) {
                throw MissingDependencyException.noProvider(settings.messages, null, type, constraint);
            }
            return (T)instance(bindings.get(0));
        }

        @Override
        public Iterator<T> iterator()
        {
            return new Iterator<T>()
            {
                @Override
                public boolean hasNext()
                {
                    // Makes instances lazily, moving through bindings until one succeeds; ready
                    // keeps repeated hasNext calls from creating again. Each pass makes a fresh
                    // instance of a NEW-lifetime provider.
                    while (!ready && next < bindings.size()) {
                        Binding binding = bindings.get(next++);
                        try {
                            current = instance(binding);
                            ready = true;
                        }
                        catch (RuntimeException e) {
                            // Without the flag any failure ends the iteration; with it, only
                            // failures caused by a missing dependency are skipped.
                            if (!ignoreMissingDependencies) {
                                throw e;
                            }
                            skipOrThrow(binding, e);
                        }
                    }
                    return ready;
                }

                @Override
                @SuppressWarnings("unchecked")
                public T next()
                {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // Clearing ready lets the next hasNext move on to the following binding.
                    ready = false;
                    return (T)current;
                }

                private Object current;

                private int next;

                private boolean ready;
            };
        }

        @Override
        public String toString()
        {
            return "Instances [type=" + type.getName() + ", constraint=" + constraint + ", providers=" + bindings + ", scope=" + name + "]";
        }

        private final List<Binding> bindings;

        private final InjectionConstraint constraint;

        private final boolean ignoreMissingDependencies;

        private final Class<T> type;
    }

    private final List<Binding> bindings;

    private final List<InjectorBuilder.Callback> callbacks;

    private final Set<Class<?>> ignored;

    private final String name;

    private final Map<String, Object> named;

    private final Scope parent;

    private final List<InjectorBuilder.Registration> registrations;

    /**
     * The set instances, which hide other bindings of their type and constraint.
     */
    private final List<Binding> replacements = new ArrayList<>();

    private final InjectorBuilder.Settings settings;

    /**
     * Scope singletons, and in the root scope also root singletons, keyed by provider class; all
     * access synchronizes on this map.
     */
    private final Map<Class<?>, Object> singletons = new HashMap<>();

    private static final Constructors CONSTRUCTORS = new Constructors();

    /**
     * The scope and class of each instance being created on the current thread.
     */
    private static final ThreadLocal<List<Object[]>> CREATING = ThreadLocal.withInitial(ArrayList::new);

    private static final Logger LOG = Logger.getLogger("oracle.dbtools.injector");

    private static final Set<Class<?>> WARNED = ConcurrentHashMap.newKeySet();
}
