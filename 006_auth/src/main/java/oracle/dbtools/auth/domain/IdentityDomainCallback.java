package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Asks a {@link javax.security.auth.callback.CallbackHandler} for the identity domain a user signs
 * in to.
 */
public class IdentityDomainCallback implements Callback
{
    /**
     * Starts as none, so the getter returns none until a handler sets a domain.
     */
    private IdentityDomain identityDomain = IdentityDomain.none();

    /**
     * @return the identity domain, {@link IdentityDomain#none()} unless the handler set one
     */
    public IdentityDomain getIdentityDomain()
    {
        return identityDomain;
    }

    /**
     * @param identityDomain the identity domain; null means none
     */
    public void setIdentityDomain(IdentityDomain identityDomain)
    {
        // Null is replaced by none, so getIdentityDomain never returns null.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
    }
}
