package oracle.dbtools.plugin.api.security;

import java.security.Principal;

/**
 * A named rule that decides whether a principal may access a protected resource.
 */
public interface AuthorizationConstraint
{
    /**
     * @return the name of the constraint, unique among the constraints of an application
     */
    String name();

    /**
     * @param principal the authenticated principal, or null when the request is anonymous
     * @return true when the principal satisfies this constraint
     */
    boolean authorized(Principal principal);

    /**
     * @return the challenges to send when this constraint is not satisfied, never null
     */
    AuthenticationChallenge[] challenges();
}
