package oracle.dbtools.http.routes;

/**
 * Thrown when a route pattern is added to a set that already maps an equivalent pattern to a
 * different target.
 */
public class DuplicateRoutePatternException extends IllegalArgumentException
{
    public DuplicateRoutePatternException(Object target, RoutePattern duplicate)
    {
        // The message is built from toString of both the pattern and the target.
        super("The pattern: " + duplicate + " is equivalent to a pattern already mapped to: " + target);
        this.target = target;
        this.duplicate = duplicate;
    }

    /**
     * The pattern that could not be added.
     */
    public RoutePattern duplicate()
    {
        return duplicate;
    }

    /**
     * The target the equivalent pattern is already mapped to.
     */
    public Object target()
    {
        return target;
    }

    /**
     * Transient, so both accessors return null after deserialization; the message still names
     * them.
     */
    private final transient RoutePattern duplicate;
    private final transient Object target;

    private static final long serialVersionUID = -3207391524017216539L;
}
