package oracle.dbtools.http.auth.external;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Recognizes the user a request belongs to from what the request carries: a session kept by
 * another system (for example a portal whose session travels with the request), or credentials
 * that the program's authenticators verify.
 */
public interface ExternalSessionVerifier
{
    /**
     * The user of the external session the request belongs to, or null when it belongs to none.
     */
    RoleBasedPrincipal externalPrincipal(HttpServletRequest request);
}
