/*
 * Holds three tokens issued together and returns each one unchanged through its HasSecurityTokens
 * getter.
 */
package oracle.dbtools.auth.sessions.node;

import oracle.dbtools.auth.sessions.HasSecurityTokens;
import oracle.dbtools.auth.sessions.SecurityToken;

/**
 * The three tokens issued together by {@link NodeSecurityTokens}.
 */
final class NodeSecurityTokenSet implements HasSecurityTokens
{
    private final SecurityToken firstPartyToken;
    private final SecurityToken refreshToken;
    private final SecurityToken thirdPartyToken;

    /**
     * The constructor takes first party, third party, then refresh, which differs from the field
     * and getter order, so callers must pass the refresh token last; a swap would compile, since
     * all three share one type.
     */
    NodeSecurityTokenSet(SecurityToken firstPartyToken, SecurityToken thirdPartyToken, SecurityToken refreshToken)
    {
        this.firstPartyToken = firstPartyToken;
        this.thirdPartyToken = thirdPartyToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public SecurityToken firstPartyToken()
    {
        return firstPartyToken;
    }

    @Override
    public SecurityToken refreshToken()
    {
        return refreshToken;
    }

    @Override
    public SecurityToken thirdPartyToken()
    {
        return thirdPartyToken;
    }
}
