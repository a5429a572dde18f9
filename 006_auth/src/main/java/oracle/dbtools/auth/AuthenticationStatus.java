package oracle.dbtools.auth;

/**
 * The outcome of an authentication attempt.
 */
public enum AuthenticationStatus
{
    /**
     * The credentials were verified and identify a principal.
     */
    VALID,
    /**
     * The credentials were recognized but are wrong (a bad password, an expired token).
     */
    INVALID,
    /**
     * The principal is known but may not sign in now (for example a locked account).
     */
    NOT_AUTHORIZED,
    /**
     * The authenticator could not judge the credentials; another one may.
     */
    UNKNOWN
}
