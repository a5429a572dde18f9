package oracle.dbtools.rest.resource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import javax.inject.Inject;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encodes the key values of an item as the last segment of its URI. Each
 * value is URL encoded and the values are joined with commas, so key 7369 gives {@code 7369} and
 * the keys 10 and "A B" give {@code 10,A%20B}.
 */
@Provides
public class ResourceIdentifiers
{
    @Inject
    public ResourceIdentifiers()
    {
    }

    /**
     * @param values the key values, in key order
     * @return the identifier segment
     */
    public String encode(Iterable<?> values)
    {
        StringBuilder id = new StringBuilder();
        boolean first = true;
        // An empty iterable gives an empty identifier.
        for (Object value : values)
        {
            if (!first)
            {
                id.append(SEPARATOR);
            }
            first = false;
            // Each value is encoded before joining, so a comma inside a value becomes %2C and the
            // separator stays unambiguous: "a,b" gives a%2Cb.
            id.append(encode(text(value)));
        }
        return id.toString();
    }

    private static String text(Object value)
    {
        if (value == null)
        {
            // A null key becomes empty text, so keys 10 and null give "10,".
            return "";
        }
        if (value instanceof Timestamp)
        {
            // Timestamps are written by Timestamps.toString, not by their own toString.
            return Timestamps.toString((Timestamp) value);
        }
        return value.toString();
    }

    private static String encode(String text)
    {
        try
        {
            // URLEncoder produces form encoding; a path segment takes %20 for a space
            return URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this cannot be reached.
            throw new IllegalStateException(e);
        }
    }

    private static final char SEPARATOR = ',';
}
