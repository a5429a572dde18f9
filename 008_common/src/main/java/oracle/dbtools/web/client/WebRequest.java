package oracle.dbtools.web.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request made by a {@link WebClient}, sent with {@link #call()}; it may be sent any
 * number of times.
 */
public final class WebRequest
{
    /**
     * Builds a {@link WebRequest}.
     */
    public static final class Builder
    {
        Builder(final WebClient client, final URI uri)
        {
            this.client = client;
            this.uri = uri;
        }

        private Builder(final WebRequest existing)
        {
            // The headers are copied, so editing this builder leaves the existing request
            // unchanged.
            client = existing.client;
            uri = existing.uri;
            method = existing.method;
            headers.putAll(existing.headers);
        }

        public WebRequest build()
        {
            return new WebRequest(client, uri, method, headers);
        }

        /**
         * Sends the request built so far.
         */
        public WebResponse call() throws IOException
        {
            return build().call();
        }

        /**
         * The execution context identifier that lets the server's logs of this request be told
         * apart; sent in the {@value WebRequest#ECID_HEADER} header.
         */
        public Builder ecid(final String ecid)
        {
            return header(ECID_HEADER, ecid);
        }

        /**
         * Sets (or, with a null value, removes) a header.
         */
        Builder header(final String name, final String value)
        {
            // A null value removes the header, so ecid(null) clears it.
            if (value == null)
            {
                headers.remove(name);
            }
            else
            {
                headers.put(name, value);
            }
            return this;
        }

        /**
         * The HTTP method; GET unless set.
         */
        Builder method(final String method)
        {
            this.method = method;
            return this;
        }

        private final WebClient client;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String method = "GET";
        private final URI uri;
    }

    private WebRequest(final WebClient client, final URI uri, final String method, final Map<String, String> headers)
    {
        this.client = client;
        this.uri = uri;
        this.method = method;
        // A copy is taken, so later changes to the builder do not touch a built request. Insertion
        // order is kept, so headers are sent in the order they were added.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    /**
     * Sends the request and reads the whole response. Any status is a response; only failures to
     * connect or transfer throw.
     */
    public WebResponse call() throws IOException
    {
        // Each call opens a new connection. This is what lets one request be sent any number of
        // times.
        final HttpURLConnection connection = client.open(uri);
        try
        {
            // setRequestMethod throws ProtocolException, an IOException, for methods
            // HttpURLConnection does not support, such as PATCH.
            connection.setRequestMethod(method);
            // HttpURLConnection does not follow a redirect that changes protocol, for example http
            // to https. Such a redirect comes back as its 3xx response.
            connection.setInstanceFollowRedirects(true);
            for (final Map.Entry<String, String> header : headers.entrySet())
            {
                // The request headers are set after open() has set Authorization. An
                // "Authorization" header on the request therefore replaces the client's
                // credentials.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Sends the request. Error statuses do not throw here.
            final int status = connection.getResponseCode();
            // getInputStream() throws for 4xx and 5xx statuses, so the error stream is read for
            // those instead. The error stream may be null when there is no body, which gives an
            // empty body.
            final InputStream content = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (content != null)
            {
                try (InputStream in = content)
                {
                    in.transferTo(bytes);
                }
            }
            // The URI recorded is the one requested, not where a redirect ended.
            return new WebResponse(method, uri.toString(), status, connection.getHeaderFields(), bytes.toByteArray());
        }
        finally
        {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * A builder seeded with this request.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    @Override
    public String toString()
    {
        return method + " " + uri;
    }

    private final WebClient client;
    private final Map<String, String> headers;
    private final String method;
    private final URI uri;

    /**
     * The header carrying the execution context identifier.
     */
    public static final String ECID_HEADER = "X-Request-ID";
}
