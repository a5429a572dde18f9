package oracle.dbtools.http.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.entities.EntityHeaders;

/**
 * A filter that rewrites the response headers just before the response commits. The filter chain
 * registers {@link #onCommitHeaders(HttpServletRequest, EntityHeaders)} with the response each
 * time the filter runs, so the rewrite also applies to error pages rendered further out.
 */
public abstract class HttpResponseFilter extends HttpFilter
{
    /**
     * Rewrites the headers of the response to the request; the headers are returned unchanged by
     * default.
     *
     * @return the headers to send
     */
    public EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers)
    {
        // Overriders return the headers to send. Returning the argument leaves the response as it
        // is.
        return headers;
    }
}
