/*
 * Turns a Location response header into an absolute URL resolved against the request's URI, acting
 * when headers are committed rather than while the request runs. doFilter does no work of its own
 * and only passes the request down the chain.
 */
package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Substitute the location response header with an absolute URL resolved against
 * the request.
 */
@Priority(ring=0, value=StreamingFiltersOrder.ABSOLUTE_LOCATION_HANDLING)
@Provides(Filter.class)
public class AbsoluteLocationFilter extends HttpResponseFilter {

    @Override
    public EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers) {
        // Without a Location header, the headers go to the superclass unchanged.
        final EntityHeader location = headers.header(HttpHeader.LOCATION);
        if (location != null) {
            final UriRequest uri = UriRequest.uriRequest(request);
            final String existingLocation = location.value();
            final String absLocation = uri.resolveLocation(existingLocation);
            // A modified header set is built only when resolution changed the value. If the
            // location was already absolute, the original headers are passed on. Both paths still
            // end in the superclass call.
            if (!existingLocation.equals(absLocation)) {
                return super.onCommitHeaders(request, headers.modify().set(HttpHeader.LOCATION, absLocation).build());
            }
        }
        return super.onCommitHeaders(request, headers);
    }
    
    /**
     * Passes the request straight down the chain.
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }
}
