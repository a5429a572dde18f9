package oracle.dbtools.common.di;

/**
 * Thrown by a provider's constructor when something it needs is not available in the scope, for
 * example when it needs one of several optional connections and got none. The provider is then
 * left out where missing dependencies are ignored.
 */
public class DependencyNotAvailableException extends MissingDependencyException
{
    /**
     * Private; instances come only from notAvailable.
     */
    private DependencyNotAvailableException(Class<?> type)
    {
        // Builds the injector's not-available exception for the type and passes it to the
        // superclass.
        super(oracle.dbtools.injector.impl.MissingDependencyException.notAvailable(type));
    }

    /**
     * The exception for a provider class that cannot work in this scope.
     */
    public static DependencyNotAvailableException notAvailable(Class<?> type)
    {
        return new DependencyNotAvailableException(type);
    }

    private static final long serialVersionUID = 1L;
}
