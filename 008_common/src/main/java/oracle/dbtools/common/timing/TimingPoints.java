package oracle.dbtools.common.timing;

import javax.servlet.http.HttpServletRequest;

/**
 * The points of request processing whose execution time is measured.
 */
public final class TimingPoints
{
    private TimingPoints()
    {
    }

    /**
     * Processing of a whole request, named by its method and URI.
     */
    public static TimingPoint request(final HttpServletRequest request)
    {
        // A new point for each request, equal to any other for the same method and URI; the URI
        // leaves out the query string.
        return new TimingPoint(TimingPoint.TIMING, "request: " + request.getMethod() + " " + request.getRequestURI());
    }

    /**
     * Serving a request by a resource module handler.
     */
    public static final TimingPoint DISPATCH = new TimingPoint(TimingPoint.FINE_TIMING, "dispatch");

    /**
     * Mapping a request URL to its database pool.
     */
    public static final TimingPoint URL_MAPPING = new TimingPoint(TimingPoint.FINE_TIMING, "url mapping");
}
