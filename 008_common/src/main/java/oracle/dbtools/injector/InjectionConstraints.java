package oracle.dbtools.injector;

/**
 * Makes {@link InjectionConstraint} builders; injectable in every scope.
 */
public class InjectionConstraints
{
    /**
     * A builder for a constraint without qualifiers so far.
     */
    public InjectionConstraint.Builder builder()
    {
        // A new builder per call, so callers never share one.
        return new InjectionConstraint.Builder();
    }
}
