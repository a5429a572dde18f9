package oracle.dbtools.plugin.api.security;

/**
 * Turns privilege names into the authorization constraints that enforce them.
 */
public interface PrivilegeConstraints
{
    /**
     * The constraint for the named privilege.
     *
     * @throws IllegalArgumentException when no privilege of that name is known
     */
    AuthorizationConstraint constraint(String privilegeName) throws IllegalArgumentException;
}
