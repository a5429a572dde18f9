package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.SyntheticHttpResponse;

/**
 * The rest of a filter chain from one position on: the filters still to run and the servlet at
 * the end. Chains are immutable, so a chain can be run again through {@link #duplicate()}.
 */
public final class FilterChainImpl implements FilterChain
{
    FilterChainImpl(List<Filter> filters, int position, Servlet target)
    {
        this.filters = filters;
        this.position = position;
        this.target = target;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
    {
        if (position < filters.size())
        {
            Filter filter = filters.get(position);
            if (filter instanceof HttpResponseFilter && request instanceof HttpServletRequest)
            {
                // The filter registers again each time it runs, so a duplicated chain registers it
                // on its own response too.
                register((HttpResponseFilter) filter, (HttpServletRequest) request, response);
            }
            // Each step builds a new chain one position further on instead of advancing this one.
            // That keeps chains immutable, so duplicate() can rerun from the same point.
            filter.doFilter(request, response, new FilterChainImpl(filters, position + 1, target));
        }
        else
        {
            // Past the last filter, the servlet runs. It is reached only when every filter passes
            // the request on.
            target.service(request, response);
        }
    }

    /**
     * A chain running the same filters and servlet from the same position.
     */
    public FilterChainImpl duplicate()
    {
        return new FilterChainImpl(filters, position, target);
    }

    @Override
    public String toString()
    {
        // Only the filters still to run are shown.
        return "FilterChainImpl [filters=" + filters.subList(position, filters.size()) + ", target=" + target + "]";
    }

    /**
     * Has the response apply the filter's header rewrite when it commits; responses that cannot
     * hold back their headers are left alone.
     */
    private static void register(HttpResponseFilter filter, HttpServletRequest request, ServletResponse response)
    {
        ServletResponse current = response;
        // Wrappers are unwrapped down to the first SyntheticHttpResponse, even if that response is
        // itself a wrapper.
        while (current instanceof ServletResponseWrapper && !(current instanceof SyntheticHttpResponse))
        {
            current = ((ServletResponseWrapper) current).getResponse();
        }
        // If no SyntheticHttpResponse is found, the rewrite is skipped and the headers go out as
        // written.
        if (current instanceof SyntheticHttpResponse)
        {
            ((SyntheticHttpResponse) current).onCommitHeaders(headers -> filter.onCommitHeaders(request, headers));
        }
    }

    private final List<Filter> filters;
    private final int position;
    private final Servlet target;
}
