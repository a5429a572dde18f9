package oracle.dbtools.auth;

/**
 * Answers role membership for a principal whose roles cannot be listed, for example a user the
 * servlet container authenticated, which can only be asked about one role at a time.
 */
public interface RolesResolver
{
    /**
     * @param role a role name
     * @return true if the principal has the role
     */
    boolean isUserInRole(String role);
}
