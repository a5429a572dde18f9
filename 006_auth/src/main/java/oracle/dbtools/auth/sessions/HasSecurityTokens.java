package oracle.dbtools.auth.sessions;

/**
 * A set of tokens issued together: one of each {@link SecurityToken.Kind}.
 */
public interface HasSecurityTokens
{
    /**
     * @return the first party session token
     */
    SecurityToken firstPartyToken();

    /**
     * @return the refresh token
     */
    SecurityToken refreshToken();

    /**
     * @return the third party session token
     */
    SecurityToken thirdPartyToken();
}
