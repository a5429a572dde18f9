package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Base type for authenticators that verify a credential the client presents on every request (a
 * session cookie or an access token) instead of a user name and password.
 */
public abstract class SessionAuthenticatorBase extends AuthenticatorBase
{
    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler)
    {
        AuthenticationResult result = verify(callbackHandler);
        // Null becomes unknown, so the never-null contract of Authenticator holds and the next
        // authenticator can still try.
        return result == null ? AuthenticationResult.unknown() : result;
    }

    /**
     * Verifies the session credential found through the handler.
     *
     * @param callbackHandler supplies the request data
     * @return the outcome; null is taken as unknown
     */
    protected abstract AuthenticationResult verify(CallbackHandler callbackHandler);
}
