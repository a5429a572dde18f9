package oracle.dbtools.http.auth.external;

import java.io.IOException;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The external session filter attempts to validate a user from an external session. The external
 * session verifiers will be called to validate the request and determine the external session
 * principal if one exists.
 */
@Provides
@Priority(ring = 0, value = 2147483642)
public class ExternalSessionFilter extends HttpFilter implements Filter {

    /**
     * Iterated on every request, so each call asks every verifier in the order supplied.
     */
    private final Iterable<ExternalSessionVerifier> externalSessions;
    private final Log log;
    private final HttpRequests requests;

    @Inject
    public ExternalSessionFilter(Log log, HttpRequests requests, Iterable<ExternalSessionVerifier> externalSessions) {
        this.log = log;
        this.requests = requests;
        this.externalSessions = externalSessions;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        
        HttpServletRequest req = request;
        
        // Attempt to determine if an external verifier provides a valid principal. 
        
        for (ExternalSessionVerifier externalSession : externalSessions) {
            // Each verifier sees the original request, not one already wrapped by an earlier
            // verifier.
            RoleBasedPrincipal externalPrincipal = externalSession.externalPrincipal(request);
            if (externalPrincipal != null) {
                
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Authenticated external principal: " + externalPrincipal);
                }
                
                // A later verifier that returns a principal replaces the wrapper from an earlier
                // one, so the last non-null principal wins. When none match, the original request
                // passes through unchanged.
                req = requests.modify(request)
                        .principal(externalPrincipal)
                        .build();
            }
        }        
                                        
        // Call the chain.
        
        chain.doFilter(req, response);
    }    
}
