package oracle.dbtools.web.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.headers.HttpEntityVersion;

/**
 * The response to a {@link WebRequest}: its status, headers and body, read in full.
 */
public final class WebResponse
{
    WebResponse(final String method, final String uri, final int status, final Map<String, List<String>> headers,
            final byte[] body)
    {
        this.method = method;
        this.uri = uri;
        this.status = status;
        // Case-insensitive keys, so header("ETag") also finds "etag".
        final Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (final Map.Entry<String, List<String>> header : headers.entrySet())
        {
            // HttpURLConnection reports the status line under a null key. It is skipped here,
            // because the case-insensitive comparator throws on null.
            if (header.getKey() != null)
            {
                // When two names differ only in case, the later one replaces the earlier.
                copy.put(header.getKey(), Collections.unmodifiableList(header.getValue()));
            }
        }
        this.headers = Collections.unmodifiableMap(copy);
        // The array is kept as given, not copied here. All streams from body() read the same
        // bytes.
        this.body = body;
    }

    /**
     * The body; each call gives a new stream over it.
     */
    public InputStream body()
    {
        return new ByteArrayInputStream(body);
    }

    /**
     * The version of the entity, from its {@code ETag} header or else its {@code Last-Modified}
     * header.
     */
    public HttpEntityVersion entityVersion()
    {
        final String etag = header("ETag");
        return HttpEntityVersion.of(etag != null ? etag : header("Last-Modified"));
    }

    /**
     * The first value of the header (name ignoring case), or null.
     */
    private String header(final String name)
    {
        final List<String> values = headers.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public int status()
    {
        return status;
    }

    /**
     * The request line, the status and the body (as text), for logs.
     */
    @Override
    public String toString()
    {
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return method + " " + uri + " -> " + status + "\n" + new String(body, StandardCharsets.UTF_8);
    }

    private final byte[] body;
    private final Map<String, List<String>> headers;
    private final String method;
    private final int status;
    private final String uri;
}
