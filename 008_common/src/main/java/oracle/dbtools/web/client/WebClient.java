/*
 * Hands out request builders for one server and opens the connections they send on. Both request
 * methods end in request(URI), which fixes the target URI; the builder later calls open for each
 * send. The Authorization value is worked out once from the credentials, and then every connection
 * opened reuses it along with the shared timeout.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.wallet.ServiceCredentials;

/**
 * Makes HTTP requests to one server (over {@link HttpURLConnection}). Relative request targets are
 * resolved against the server's base URI. When credentials are given, every request carries them
 * as HTTP Basic authentication.
 */
public final class WebClient
{
    WebClient(final URI base, final ServiceCredentials credentials, final int timeoutMillis)
    {
        this.base = base;
        // Null when there are no credentials or no user, in which case open adds no Authorization
        // header.
        this.authorization = authorization(credentials);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A request to the target of the link.
     */
    public WebRequest.Builder request(final Hyperlink link)
    {
        // The href may be relative; it is resolved against base by request(URI), and the method
        // and Accept header replace the defaults only when the link gives them.
        final WebRequest.Builder builder = request(URI.create(link.href()));
        if (link.method() != null)
        {
            builder.method(link.method());
        }
        if (link.mediaType() != null)
        {
            builder.header("Accept", link.mediaType());
        }
        return builder;
    }

    /**
     * A GET request to the URI.
     */
    public WebRequest.Builder request(final URI uri)
    {
        return new WebRequest.Builder(this, base == null ? uri : base.resolve(uri));
    }

    @Override
    public String toString()
    {
        return "WebClient [base=" + base + "]";
    }

    HttpURLConnection open(final URI uri) throws IOException
    {
        final URLConnection connection = uri.toURL().openConnection();
        // Schemes such as file: give other connection types, so they are rejected before the cast.
        if (!(connection instanceof HttpURLConnection))
        {
            throw new IOException("Not an HTTP URI: " + uri);
        }
        final HttpURLConnection http = (HttpURLConnection) connection;
        // The same limit applies to connecting and to each read; under HttpURLConnection a value
        // of zero means wait without limit.
        http.setConnectTimeout(timeoutMillis);
        http.setReadTimeout(timeoutMillis);
        http.setUseCaches(false);
        if (authorization != null)
        {
            http.setRequestProperty("Authorization", authorization);
        }
        return http;
    }

    private static String authorization(final ServiceCredentials credentials)
    {
        if (credentials == null || credentials.user() == null)
        {
            return null;
        }
        final char[] password = credentials.password();
        // Sized exactly for user, colon and password: a 5-char user and a 3-char password give 9
        // chars; a null password yields "user:".
        final CharBuffer text = CharBuffer.allocate(credentials.user().length() + 1 + (password == null ? 0 : password.length));
        text.put(credentials.user()).put(':');
        if (password != null)
        {
            text.put(password);
        }
        // Flip limits the buffer to the chars written, so encode reads only those.
        text.flip();
        final java.nio.ByteBuffer bytes = StandardCharsets.UTF_8.encode(text);
        // Only the remaining bytes are copied, since the encoded buffer may have spare capacity
        // beyond its content.
        final byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        return "Basic " + Base64.getEncoder().encodeToString(array);
    }

    private final String authorization;
    private final URI base;
    private final int timeoutMillis;
}
