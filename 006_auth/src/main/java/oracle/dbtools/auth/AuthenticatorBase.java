package oracle.dbtools.auth;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base type for {@link Authenticator} implementations, with helpers to query a
 * {@link CallbackHandler}.
 */
public abstract class AuthenticatorBase implements Authenticator
{
    /**
     * Asks the handler to fill in each callback, one at a time. A callback the handler does not
     * support is left unfilled (its value stays null), so the authenticator sees missing
     * credentials rather than a failure.
     *
     * @param callbackHandler the handler to query
     * @param callbacks the callbacks to fill in
     * @throws UncheckedIOException if the handler fails to read the credentials
     */
    protected void callback(CallbackHandler callbackHandler, Callback... callbacks)
    {
        for (Callback callback : callbacks)
        {
            try
            {
                // One callback per call, so an unsupported one loses only its own value. A handler
                // that throws on the first unsupported callback in a batch would otherwise stop
                // before filling in the rest.
                callbackHandler.handle(new Callback[] { callback });
            }
            catch (UnsupportedCallbackException e)
            {
                // this handler cannot supply that value; it stays empty
            }
            catch (IOException e)
            {
                // A failure to read the credentials ends the attempt, as an unchecked exception.
                throw wrap(e);
            }
        }
    }

    /**
     * Wraps a checked exception met while authenticating in an unchecked one.
     *
     * @param e the exception
     * @return the exception to throw
     */
    protected RuntimeException wrap(Exception e)
    {
        // Runtime exceptions are returned unchanged rather than wrapped again.
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }
        if (e instanceof IOException)
        {
            return new UncheckedIOException((IOException) e);
        }
        // Other checked exceptions keep their message and cause.
        return new IllegalStateException(e.getMessage(), e);
    }
}
