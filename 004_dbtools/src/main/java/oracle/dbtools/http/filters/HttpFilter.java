package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This base class adapts the generic Filter contract to HTTP types. Subclasses implement the HTTP
 * doFilter and may use the per-request service and log helpers.
 */
public abstract class HttpFilter implements Filter {

    /**
     * Destroy this filter.
     */
    public void destroy() {}
    
    /**
     * Do nothing during initialization. Override in subclass.
     * @param filterConfig the filter config
     */
    public void init(FilterConfig filterConfig) throws ServletException {}

    /**
     * Filter the HTTP request and response.
     * @param request  request
     * @param response response
     * @param chain    filter chain
     * @throws IOException      io exceptions raised while filtering
     * @throws ServletException servlet exceptions raised while filtering
     */
    protected abstract void doFilter(HttpServletRequest request,
            HttpServletResponse response, final FilterChain chain) throws IOException, ServletException;

    /**
     * Cast the request and response to their HTTP forms and delegate to the HTTP variant.
     * @param request  request
     * @param response response
     * @param chain    filter chain
     * @throws IOException      io exceptions raised while filtering
     * @throws ServletException servlet exceptions raised while filtering
     */
    public final void doFilter(final ServletRequest request,
            final ServletResponse response, final FilterChain chain) throws IOException,
            ServletException {
        // These casts throw ClassCastException for non-HTTP requests or responses, so this filter
        // must only be mapped where the container supplies HTTP ones.
        doFilter((HttpServletRequest)request, (HttpServletResponse)response, chain);
    }

    protected final Services requestScope(ServletRequest request) {
        return SERVLET_REQUESTS.services(request);
    }
    
    /**
     * Get the current {@link Log} for the request, preferring one attached to the request
     * and falling back to the request scope {@link Log} instance.
     * @param request request to look up the log for
     * @return log instance
     */
    protected Log requestLog(final ServletRequest request) {
        final Log log = (Log) request.getAttribute(REQUEST_LOG_ATTRIBUTE);
        // A log attached by an earlier filter through requestLog(request, log) takes precedence
        // over the one from the request scope.
        return log != null ? log : SERVLET_REQUESTS.services(request).acquire(Log.class);
    }

    /**
     * Create a modified request that carries the given {@link Log}.
     * @param request request used to create the modified request
     * @param log     log to attach
     * @return modified request
     */
    protected HttpServletRequest requestLog(final ServletRequest request, final Log log) {
        if (request instanceof ImmutableHttpServletRequest) {
            // The request is never mutated: a modified copy carrying the log is returned, and the
            // caller must pass that copy down the chain for later filters to see it.
            return ((ImmutableHttpServletRequest) request).modify().addAttribute(REQUEST_LOG_ATTRIBUTE, log).build();
        } else {
            throw new IllegalArgumentException("request must be modifable");
        }
    }

    /**
     * The attribute name uses the package name as a prefix so it does not clash with attributes
     * set by other code.
     */
    private static final String REQUEST_LOG_ATTRIBUTE = HttpFilter.class.getPackage().getName() + ".log";
    /**
     * This single instance is shared by every filter subclass and every request.
     */
    private static final ServletRequests SERVLET_REQUESTS = new ServletRequests(HttpRequests.getInstance());
}
