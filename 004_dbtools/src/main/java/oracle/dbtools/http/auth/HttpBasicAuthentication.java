/*
 * Answers the JAAS callbacks of one login attempt from a single request. Name and password
 * callbacks take the two halves of the decoded Basic Authorization header, and request, header and
 * identity domain callbacks are answered from the request. Any other callback stops the whole
 * call. Callbacks are handled in array order, so those before an unsupported one have already been
 * filled when the exception is thrown.
 */
package oracle.dbtools.http.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomainCallback;

/**
 * Supplies the user name and password of the HTTP Basic {@code Authorization} header of a request
 * (RFC 7617) to whoever asks through JAAS callbacks, and also the request itself, any of its
 * headers and its identity domain. Without a Basic header the name and password are left unset.
 */
public class HttpBasicAuthentication implements CallbackHandler
{
    public HttpBasicAuthentication(HttpServletRequest request)
    {
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        // Parsed on the first name or password callback and reused by the other; it stays null
        // while there is no valid header, so each of them then finds nothing and leaves its
        // callback unset.
        String[] credentials = null;
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                credentials = credentials == null ? credentials() : credentials;
                if (credentials != null)
                {
                    ((NameCallback) callback).setName(credentials[0]);
                }
            }
            else if (callback instanceof PasswordCallback)
            {
                credentials = credentials == null ? credentials() : credentials;
                if (credentials != null)
                {
                    ((PasswordCallback) callback).setPassword(credentials[1].toCharArray());
                }
            }
            else if (callback instanceof HttpServletRequestCallback)
            {
                ((HttpServletRequestCallback) callback).setRequest(request);
            }
            else if (callback instanceof HeaderCallback)
            {
                HeaderCallback header = (HeaderCallback) callback;
                // The value is null when the request lacks the named header.
                header.setValue(request.getHeader(header.getName()));
            }
            else if (callback instanceof IdentityDomainCallback)
            {
                ((IdentityDomainCallback) callback).setIdentityDomain(IdentityDomains.instance().identityDomain(request));
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * The user name and password of the header, or null when there is no valid Basic header.
     */
    private String[] credentials()
    {
        String header = request.getHeader(AUTHORIZATION);
        if (header == null)
        {
            return null;
        }
        header = header.trim();
        // The scheme is matched ignoring case and must be followed by whitespace: a header of just
        // "Basic", or "BasicXYZ", gives no credentials.
        if (header.length() <= BASIC.length() || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())
                || !Character.isWhitespace(header.charAt(BASIC.length())))
        {
            return null;
        }
        String encoded = header.substring(BASIC.length()).trim();
        String decoded;
        try
        {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is treated
            // like a missing header; the decoded bytes are read as UTF-8.
            decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        // Only the first colon splits, so the password may contain colons: "alice:a:b" gives name
        // "alice" and password "a:b", and "alice:" gives an empty password.
        int colon = decoded.indexOf(':');
        if (colon < 0)
        {
            return null;
        }
        return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private final HttpServletRequest request;

    private static final String AUTHORIZATION = "Authorization";

    private static final String BASIC = "Basic";
}
