/*
 * Holds the CSRF value and the role-bearing principal read back from a sealed token, and returns
 * them unchanged through the Session interface.
 */
package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.sessions.Session;

/**
 * A session read back from a sealed token.
 */
final class CryptoSession implements Session
{
    private final String csrfToken;
    private final RoleBasedPrincipal principal;

    CryptoSession(String csrfToken, RoleBasedPrincipal principal)
    {
        this.csrfToken = csrfToken;
        this.principal = principal;
    }

    @Override
    public String csrfToken()
    {
        return csrfToken;
    }

    @Override
    public RoleBasedPrincipal principal()
    {
        return principal;
    }

    @Override
    public String toString()
    {
        // The text names only the principal; the CSRF value is left out.
        return "CryptoSession [principal=" + principal + "]";
    }
}
