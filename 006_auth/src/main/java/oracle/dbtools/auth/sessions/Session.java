package oracle.dbtools.auth.sessions;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A session established from a valid token.
 */
public interface Session
{
    /**
     * @return the value a form of the session must send back to prove it comes from the
     *         application's own pages; null for sessions that are not first party
     */
    String csrfToken();

    /**
     * @return the principal of the session, with its roles
     */
    RoleBasedPrincipal principal();
}
