package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.util.Comparator;
import java.util.Map;

/**
 * A scope of service bindings that creates the services it provides by constructor injection.
 * <p>
 * A child scope (see {@link #extend()}) sees the bindings of its parent, unless it sets its own
 * binding of the same type and qualifiers. Provider classes marked with a singleton annotation
 * have one instance per scope, or one in the root scope shared by all children.
 */
public interface Injector
{
    /**
     * Registers bindings and settings, then builds a scope. A builder can be built more than once;
     * each scope built keeps the state the builder had at the time.
     */
    interface Builder
    {
        /**
         * Adds a provider class, and the instances held by its static fields. Adding a class twice
         * has no further effect.
         */
        Builder add(Class<?> providerType);

        /**
         * Adds one more instance of a service type, beside any existing ones.
         */
        Builder add(Class<?> provides, Object instance, InjectionConstraint constraint);

        /**
         * The parent and settings come from when the builder was made. The name, registrations,
         * ignored types, named values and callbacks are those held at this call.
         */
        Injector build();

        /**
         * Makes a service type unavailable in the scope and its children.
         */
        Builder ignore(Class<?> serviceType);

        /**
         * Sets how injection sites are classified as optional or required.
         */
        Builder injectionClassifier(InjectionClassifier classifier);

        /**
         * Sets the name of the scope, for messages.
         */
        Builder name(String name);

        /**
         * Adds values injectable at sites qualified {@code @Named(key)}; a value of a wrapper
         * type also satisfies a site of the primitive type. A value hides one of the same name
         * in a parent scope.
         */
        Builder named(Map<String, Object> namedValues);

        /**
         * Adds a callback to run when the scope is closed.
         */
        Builder onClose(Runnable onClose);

        /**
         * Sets the order of providers of the same type, applied to their classes; the order is
         * stable, so equal providers keep their registration order.
         */
        Builder priorityComparator(Comparator<Class<?>> comparator);

        /**
         * Sets how provider classes and static fields are described.
         */
        Builder providerDescriptorFactory(ProviderDescriptorFactory factory);

        /**
         * Removes a provider class added before.
         */
        Builder remove(Class<?> providerType);

        /**
         * Binds an instance of a service type, replacing the bindings of that type and constraint
         * made before in this scope and hiding those of parent scopes.
         */
        Builder set(Class<?> provides, Object instance, InjectionConstraint constraint);

        /**
         * Makes provider classes marked with the annotation singletons: one instance per scope, or
         * with {@code rootScopeOnly} one instance in the root scope shared by its children.
         */
        Builder singletonAnnotation(Class<? extends Annotation> singletonAnnotation, boolean rootScopeOnly);
    }

    /**
     * The instances provided for a type, in priority order, made while iterating.
     */
    interface Instances<T> extends Iterable<T>
    {
        /**
         * The first instance.
         *
         * @throws oracle.dbtools.injector.impl.MissingDependencyException if there is none
         */
        T get();
    }

    /**
     * Whether a binding matches the type and constraint.
     */
    boolean canProvide(Class<?> type, InjectionConstraint constraint);

    /**
     * Runs the close callbacks of this scope. The parent scope is not closed.
     */
    void close();

    /**
     * A builder for a child scope of this one.
     */
    Builder extend();

    /**
     * The unqualified instances of a type.
     */
    <T> Instances<T> get(Class<T> type);

    /**
     * The instances of a type matching a constraint.
     */
    <T> Instances<T> get(Class<T> type, InjectionConstraint constraint);

    /**
     * The instances of a type matching a constraint; with {@code ignoreMissingDependencies},
     * iterating leaves out the providers whose own dependencies are not available, else it throws.
     */
    <T> Instances<T> get(Class<T> type, InjectionConstraint constraint, boolean ignoreMissingDependencies);

    /**
     * A builder holding the bindings of this scope, for a sibling copy with the same parent. The
     * copy shares the close callbacks registered so far; each runs once, when the first scope
     * holding it is closed.
     */
    Builder modify();

    /**
     * The name set on the builder, or null if none was given. A copy made by modify() keeps it.
     */
    String name();

    /**
     * Creates a new instance of a class, registered or not, injecting its constructor from this
     * scope.
     */
    <T> T newInstance(Class<T> type);

    /**
     * The provider classes of a type, whatever their qualifiers, in priority order.
     */
    Iterable<Class<?>> providers(Class<?> type);

    /**
     * The instances of a type, whatever their qualifiers, each with its constraint.
     */
    <T> Iterable<Map.Entry<InjectionConstraint, T>> providersByConstraint(Class<T> type);
}
