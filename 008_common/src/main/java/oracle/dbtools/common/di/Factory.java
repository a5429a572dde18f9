package oracle.dbtools.common.di;

/**
 * Creates instances of classes, injecting their constructors from a scope.
 */
public interface Factory
{
    /**
     * Creates a new instance of a class, whether or not the scope registers it.
     *
     * @throws DependencyInjectionException if a dependency is not available or the class cannot
     *                                      be created
     */
    <T> T newInstance(Class<T> type);
}
