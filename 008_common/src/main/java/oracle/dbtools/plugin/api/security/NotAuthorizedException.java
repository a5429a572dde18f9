package oracle.dbtools.plugin.api.security;

/**
 * Thrown when the principal of a request does not satisfy the named authorization constraint.
 */
public class NotAuthorizedException extends Exception
{
    public NotAuthorizedException(String constraintName)
    {
        // The constraint name doubles as the message, so logs show which constraint failed;
        // constraintName() returns it unchanged.
        super(constraintName);
        this.constraintName = constraintName;
    }

    /**
     * The name of the constraint that was not satisfied.
     */
    public String constraintName()
    {
        return constraintName;
    }

    private final String constraintName;

    private static final long serialVersionUID = -1858062413216913394L;
}
