/*
 * Adds cross-origin headers to a response at the moment its headers are committed. onCommitHeaders
 * asks the injected CrossOriginRequests whether the request is cross-origin and not a preflight.
 * Only then does it echo the Origin, allow credentials, add Vary: Origin and list every
 * non-internal header name as exposed. doFilter only passes the request down the chain, so all the
 * work happens in the commit hook.
 */
package oracle.dbtools.http.cors;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpResponseFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
* Set CORS headers in response messages.
  */
  @Priority(ring=0, value = 2147483644)
  @Provides(Filter.class)
  public class CORSResponseFilter extends HttpResponseFilter {

  	private final CrossOriginRequests cors;

  	@Inject
  	CORSResponseFilter(CrossOriginRequests cors) {
        this.cors = cors;
    }

  	public Set<String> exposedHeaders(EntityHeaders.Builder headers) {
        // Builds the headers so far and copies their names into a TreeSet, which gives a sorted
        // list with no duplicates; internal header names are then removed through the iterator.
        Set<String> exposed = new TreeSet<>(headers.build().headerNames());
        for ( Iterator<String> items = exposed.iterator(); items.hasNext();) {
            if ( InternalHeaders.isInternalHeader(items.next()) )
                items.remove();
        }
        return exposed;
    }

    @Override
	public EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers) {
        if ( cors.isCrossOriginRequest(request) &&
             !cors.isPreflightRequest(request) ) {

            EntityHeaders.Builder modified = headers.modify();
            final String origin = request.getHeader("Origin");
            modified.set("Access-Control-Allow-Origin", origin);
            modified.set("Access-Control-Allow-Credentials", "true");
            modified.add(HttpHeader.VARY, "Origin");
            // Computed after the three headers above are set, so their names are listed as exposed
            // too.
            Set<String> exposedHeaders = exposedHeaders(modified);
            modified.add("Access-Control-Expose-Headers", Iterables.join(exposedHeaders, ", "));
            headers = modified.build();
        }
        return headers;
    }

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
        chain.doFilter(request, response);
    }

}
