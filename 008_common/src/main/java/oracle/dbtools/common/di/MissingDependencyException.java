package oracle.dbtools.common.di;

/**
 * Exception indicating that no type satisfies an injection constraint.
 */
public class MissingDependencyException extends DependencyInjectionException
{
    /**
     * Package-private: only this package wraps injector-level missing-dependency failures.
     */
    MissingDependencyException(oracle.dbtools.injector.impl.MissingDependencyException e)
    {
        super(e);
    }

    private static final long serialVersionUID = -458225827171983451L;
}
