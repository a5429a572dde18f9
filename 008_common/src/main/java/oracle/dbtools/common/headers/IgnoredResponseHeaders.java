package oracle.dbtools.common.headers;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The response headers that handler code may not set because the servlet container owns them: the
 * hop-by-hop headers of RFC 7230 section 6.1 and the message framing headers.
 */
public final class IgnoredResponseHeaders
{
    private IgnoredResponseHeaders()
    {
        for (String name : NAMES)
        {
            // Names are lowered with Locale.ROOT, and so are lookups, so the match does not depend
            // on the default locale's case rules.
            ignored.add(name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Tells whether a header of that name is dropped; names are compared ignoring case.
     */
    public boolean isIgnored(CharSequence name)
    {
        // A null name is never ignored. Surrounding whitespace is trimmed before the lookup.
        return name != null && ignored.contains(name.toString().trim().toLowerCase(Locale.ROOT));
    }

    public static IgnoredResponseHeaders getInstance()
    {
        return INSTANCE;
    }

    private final Set<String> ignored = new TreeSet<>();

    private static final String[] NAMES = { "Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization", "Proxy-Connection", "TE",
            "Trailer", "Transfer-Encoding", "Upgrade", "Content-Length" };

    /**
     * This must stay after NAMES. Static fields are set in textual order, and the constructor
     * reads NAMES.
     */
    private static final IgnoredResponseHeaders INSTANCE = new IgnoredResponseHeaders();
}
