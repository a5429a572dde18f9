package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Thrown when two different authorization constraints are given the same name.
 */
public class DuplicateAuthorizationConstraintException extends IllegalArgumentException
{
    public DuplicateAuthorizationConstraintException(AuthorizationConstraint existing, AuthorizationConstraint duplicate)
    {
        // The message relies on the toString of both constraints to tell them apart.
        super("The authorization constraint: " + duplicate + " has the same name as: " + existing);
        this.existing = existing;
        this.duplicate = duplicate;
    }

    /**
     * The constraint that could not be added.
     */
    public AuthorizationConstraint duplicate()
    {
        return duplicate;
    }

    /**
     * The constraint already known by that name.
     */
    public AuthorizationConstraint existing()
    {
        return existing;
    }

    /**
     * Transient because constraints need not be serializable; after deserialization both accessors
     * return null and only the message survives.
     */
    private final transient AuthorizationConstraint duplicate;
    private final transient AuthorizationConstraint existing;

    private static final long serialVersionUID = 2370816286011953410L;
}
