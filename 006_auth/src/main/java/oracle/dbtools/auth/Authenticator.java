package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Verifies the credentials that a {@link CallbackHandler} supplies for one request.
 * <p>
 * An authenticator answers {@link AuthenticationStatus#UNKNOWN} when the credentials are not of a
 * kind it handles, so that {@link Authenticators} can ask the next one.
 */
public interface Authenticator
{
    /**
     * @param callbackHandler supplies the user name, password, headers, request and identity
     *            domain
     * @return the outcome, never null
     */
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
