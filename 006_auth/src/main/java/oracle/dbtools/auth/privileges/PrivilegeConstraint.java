package oracle.dbtools.auth.privileges;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * An authorization constraint satisfied by any principal that has one of a list of roles, or by
 * any authenticated principal when the list is empty.
 */
public interface PrivilegeConstraint extends AuthorizationConstraint
{
    /**
     * @return the roles that satisfy the constraint
     */
    Iterable<String> roles();
}
