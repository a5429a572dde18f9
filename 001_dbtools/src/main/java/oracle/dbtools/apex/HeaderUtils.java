package oracle.dbtools.apex;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

/**
 * Applies the header lines of a gateway page to the HTTP response: {@code Status} sets the status
 * code, {@code Content-Type} the content type, and the other headers are added as they are, except
 * the gateway's own marker headers. For a file download the file is then streamed, unless the page
 * asks for post processing.
 */
public final class HeaderUtils
{
    private HeaderUtils()
    {
    }

    /**
     * Tells whether a page header is for the gateway only and must not reach the client; names are
     * compared ignoring case.
     */
    public static boolean isIgnored(String name)
    {
        return name != null && IGNORED.contains(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Copies the page headers to the response and starts a file download.
     *
     * @param results the page, may be null for a download without headers
     * @param ctx the request context
     */
    public static void processHeaders(OWAResults results, ModApexContext ctx)
    {
        HttpServletResponse response = ctx.getHttpServletResponse();
        boolean postProcessed = false;
        if (results != null)
        {
            for (Header header : results.getHeaders())
            {
                String name = header.getName();
                String value = header.getValue();
                // This is checked before isIgnored because the post processing marker is itself in
                // IGNORED. Otherwise it would be skipped without setting the flag.
                if (POST_PROCESS.equalsIgnoreCase(name))
                {
                    postProcessed = true;
                }
                if (isIgnored(name))
                {
                    continue;
                }
                if (STATUS.equalsIgnoreCase(name))
                {
                    // Only a leading number counts, so "404 Not Found" gives 404. A value without
                    // a number leaves the status unchanged.
                    int status = statusCode(value);
                    if (status > 0)
                    {
                        response.setStatus(status);
                    }
                }
                else if (CONTENT_TYPE.equalsIgnoreCase(name))
                {
                    response.setContentType(value);
                }
                else if (LOCATION.equalsIgnoreCase(name))
                {
                    // A Location with no Status header anywhere in the page becomes a 302
                    // redirect.
                    response.setHeader(LOCATION, value);
                    // getHeader scans every header, so a Status line after the Location also stops
                    // the 302. Its own branch then sets the status.
                    if (results.getHeader(STATUS) == null)
                    {
                        response.setStatus(HttpServletResponse.SC_FOUND);
                    }
                }
                else
                {
                    // addHeader keeps repeated headers, such as several Set-Cookie lines, instead
                    // of replacing them.
                    response.addHeader(name, value);
                }
            }
        }
        // A HEAD request gets the headers only. A page carrying the post processing marker is not
        // downloaded here.
        if (ctx.getOWA().isFileDownload() && !postProcessed && !"HEAD".equalsIgnoreCase(ctx.getHttpServletRequest().getMethod()))
        {
            ctx.getOWA().downloadFile(null);
        }
    }

    /**
     * The number at the start of a status value such as {@code 404 Not Found}, or -1.
     */
    private static int statusCode(String value)
    {
        if (value == null)
        {
            return -1;
        }
        String text = value.trim();
        int end = 0;
        // The value is trimmed first, so " 200 OK" gives 200.
        while (end < text.length() && Character.isDigit(text.charAt(end)))
        {
            end++;
        }
        if (end == 0)
        {
            return -1;
        }
        try
        {
            // A run of digits too long for an int, such as "99999999999", throws here and gives
            // -1.
            return Integer.parseInt(text.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Names are stored in lower case so that isIgnored can match any case by lowering the name it
     * looks up.
     */
    private static Set<String> names(String... names)
    {
        Set<String> set = new TreeSet<>();
        for (String name : names)
        {
            set.add(name.toLowerCase(Locale.ROOT));
        }
        return set;
    }

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String LOCATION = "Location";

    private static final String POST_PROCESS = "X-APEX-Listener-Post";

    private static final String STATUS = "Status";

    /**
     * Marker headers of the web toolkit and of the gateway, and the length the gateway works out
     * itself.
     */
    private static final Set<String> IGNORED = names("X-ORACLE-IGNORE", "X-DB-Content-length", "X-APEX-Listener-Post", "Content-Length");
}
