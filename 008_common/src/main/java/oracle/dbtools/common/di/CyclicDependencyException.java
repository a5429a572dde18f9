package oracle.dbtools.common.di;

/**
 * Creating a service needs, directly or through other services, the service itself.
 */
public class CyclicDependencyException extends DependencyInjectionException
{
    /**
     * Package-private: only this package wraps injector-level cyclic-dependency failures.
     */
    CyclicDependencyException(oracle.dbtools.injector.impl.CyclicDependencyException e)
    {
        // The injector-level exception is handed to the superclass constructor unchanged.
        super(e);
    }

    private static final long serialVersionUID = 1L;
}
