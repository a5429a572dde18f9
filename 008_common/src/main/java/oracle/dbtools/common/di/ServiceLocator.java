package oracle.dbtools.common.di;

/**
 * Acquires the instances a scope provides for a service type.
 */
public interface ServiceLocator
{
    /**
     * The instances of a type matching the constraints, in priority order.
     */
    <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints);

    /**
     * The instances of a type matching the constraints, in priority order. The providers whose own
     * dependencies are not available are left out.
     */
    <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints, boolean ignoreMissingDependencies);
}
