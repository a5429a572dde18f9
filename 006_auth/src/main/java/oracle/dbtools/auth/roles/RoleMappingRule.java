package oracle.dbtools.auth.roles;

/**
 * One rule of the role mappings: a granted role it matches, and the roles that match gives.
 */
public interface RoleMappingRule
{
    /**
     * @param role a granted role
     * @return true if the rule applies to the role
     */
    boolean matches(String role);

    /**
     * @return the pattern of granted role names the rule applies to
     */
    String pattern();

    /**
     * @return the roles given by the rule
     */
    Iterable<String> roles();
}
