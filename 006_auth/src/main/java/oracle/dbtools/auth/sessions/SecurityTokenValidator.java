package oracle.dbtools.auth.sessions;

/**
 * Decides whether a decoded token may still be used.
 */
public interface SecurityTokenValidator
{
    /**
     * @param token the token presented by a client
     * @return true if the token is acceptable
     */
    boolean isValid(SecurityToken token);
}
