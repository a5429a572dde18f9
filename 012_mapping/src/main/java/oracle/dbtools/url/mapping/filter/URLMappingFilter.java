package oracle.dbtools.url.mapping.filter;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.NotFoundTrait;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingCache;
import oracle.dbtools.url.mapping.node.NodeURLMapper;

/**
 * Dispatches requests based on URL Mappings
 * 
 * Requests that match no mapping are rejected with a
 * {@link URLMappingNotFoundException}.
 *
 */
@Priority(ring = 1, value = Integer.MAX_VALUE)
@Provides
public class URLMappingFilter extends HttpFilter implements Filter {
	
	private final URLMappingCache cache;
	private final Log log;
	private final NodeURLMapper node;
	private final ExecutionTimer timer;

	@Inject
	public URLMappingFilter(Log log, NodeURLMapper node, URLMappingCache cache, ExecutionTimers timers) {
		// Timer is resolved once at construction, so every request reuses the same URL_MAPPING
		// timing point.
		super();
		this.log = log;
		this.node = node;
		this.cache = cache;
		this.timer = timers.timer(TimingPoints.URL_MAPPING);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("URLMappingFilter [mappings=");
		builder.append(cache);
		builder.append("]");
		return builder.toString();
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		URLMapping mapping = null;
		boolean nodeMapping = false;
		// Timing covers only the lookup, not the dispatch; the finally ensures it stops even if a
		// mapper throws.
		ExecutionTiming timing = timer.start();		
		try {
			// Lookup order matters: cached mappings first (false flag), then node servlets, and
			// only then the cache again with the flag set to true, so node servlets win over that
			// second cache pass.
			mapping = cache.map(request, false);
			if (mapping == null) {				
				mapping = node.map(request);				
				if (mapping != null) {
					// Recorded so the retry path below skips node mappings, which the cache cannot
					// refresh.
					nodeMapping = true;					
				} else {
					mapping = cache.map(request, true);
				}
			}
		} finally {
			timing.stop();
		}
		
		if (mapping == null) {
			// Thrown when none of the three lookups matched.
			throw new URLMappingNotFoundException(request);
		}
		
		log.fine("Mapped request to mapping: " + mapping);
				
		try {
			// Let the matched URL mapping handle the dispatch
			mapping.doFilter(request, response, chain);
		} catch (RuntimeException e) {
			// For a cached mapping that failed with NotFound, or with ServiceUnavailable
			// caused by possibly stale metadata, refresh the cache and retry once with
			// the refreshed mapping if it differs from the one that failed.
			// Node mappings are not retried.
			if (!(nodeMapping) 
			        && ((e instanceof NotFoundTrait)
					|| ((e instanceof ServiceUnavailableTrait) && ((ServiceUnavailableTrait)e).error().mayHaveStaleMetadata()))) {
				// Refresh only runs for non-node mappings failing with NotFound, or with
				// ServiceUnavailable whose error says metadata may be stale.
				URLMapping refreshed = cache.refresh(mapping, request);
				// Retry only if refresh produced a different non-null mapping; an equal one would
				// just fail the same way again. The retry runs at most once and its exceptions
				// propagate without another refresh.
				if ((!(mapping.equals(refreshed))) && (refreshed != null))  {
					refreshed.doFilter(request, response, chain);
					return;
				}
			}			
			
			// Otherwise rethrow the original exception
			throw e;
		}		
					
	}


}
