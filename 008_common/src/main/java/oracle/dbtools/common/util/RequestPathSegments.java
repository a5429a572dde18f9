package oracle.dbtools.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the segments of a request's path below its context path.
 */
public final class RequestPathSegments
{
    private RequestPathSegments()
    {
    }

    /**
     * The first path segment below the context path, decoded. For a request to
     * {@code /ctx/pdb1/hr/emp/} with context path {@code /ctx} this is {@code pdb1}.
     *
     * @param request the request
     * @return the segment, or null for a non-HTTP request or a path with no segment
     */
    public static String firstSegment(final ServletRequest request)
    {
        if (!(request instanceof HttpServletRequest))
        {
            return null;
        }
        final HttpServletRequest http = (HttpServletRequest) request;
        String path = http.getRequestURI();
        if (path == null)
        {
            return null;
        }
        final String contextPath = http.getContextPath();
        if (contextPath != null && !contextPath.isEmpty() && path.startsWith(contextPath))
        {
            path = path.substring(contextPath.length());
        }
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/')
        {
            start++;
        }
        if (start == path.length())
        {
            return null;
        }
        int end = path.indexOf('/', start);
        if (end == -1)
        {
            end = path.length();
        }
        final String segment = path.substring(start, end);
        try
        {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        }
        catch (final Exception e)
        {
            return segment;
        }
    }
}
