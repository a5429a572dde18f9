package oracle.dbtools.http.resources;

/**
 * A request for a resource a {@code .rules} file hides, answered as not found.
 */
class IgnoredResourceException extends ResourceNotFoundException
{
    IgnoredResourceException(ContentRule rule, String path)
    {
        super(path);
        this.rule = rule;
    }

    /**
     * The rule hiding the resource.
     */
    ContentRule rule()
    {
        return rule;
    }

    /**
     * Transient, so after deserialization rule() returns null.
     */
    private final transient ContentRule rule;

    private static final long serialVersionUID = -3918364097645239810L;
}
