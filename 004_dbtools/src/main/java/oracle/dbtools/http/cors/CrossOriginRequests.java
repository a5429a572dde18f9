package oracle.dbtools.http.cors;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * Analyze HTTP requests for cross origin resource sharing.
 */
@Provides
public class CrossOriginRequests {

    @Inject
    CrossOriginRequests() {
       
    }

    /**
     * Validate if a request has cross-origin constraints.
     * 
     * @param constraints the CORS constraints
     * @param request the HTTP request
     * @throws CORSAccessForbiddenException thrown if the request cannot run due to CORS constraints
     */
    public void validateRequest(CrossOriginSharingConstraints constraints, HttpServletRequest request)
            throws CORSAccessForbiddenException {
        boolean isCrossOriginRequest = isCrossOriginRequest(request);
        final String origin = request.getHeader("Origin");
        // Same-origin requests always pass, whatever the policy. DENY rejects every cross-origin
        // request. Otherwise the origin must be listed. Short-circuiting means isAllowedOrigin
        // runs only when an Origin header is present, so origin is non-null there.
        if (isCrossOriginRequest && ( CrossOriginSharingPolicy.DENY == constraints.policy() ||
                                      !isAllowedOrigin(origin, constraints.allowedOrigins()) ))
            throw new CORSAccessForbiddenException();
    }

    /**
     * Returns true if the origin specified is accepted by the all specified allowed origins. If none of the allowed origins are specified, all origins are
     * allowed.
     * 
     * @param origin the accepted origin
     * @param allowedOrigins list of origins
     */
    boolean isAllowedOrigin(String origin, Iterable<String> allowedOrigins) {
        Set<String> origins = new LinkedHashSet<>();
        for ( String allowed : allowedOrigins ) {
            allowed = allowed.toLowerCase();
            origins.add(allowed);
        }
        return origins.isEmpty() || origins.contains(origin.toLowerCase());
    }

    /**
     * Returns true if the request originates from another domain.
     * 
     * @param request the HTTP request
     * @return true if the request is from another domain
     */
    boolean isCrossOriginRequest(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        // This is an exact, case-sensitive comparison with the origin derived from the request
        // URI, so any difference in spelling counts as cross-origin. A missing Origin header
        // always counts as same-origin.
        if ( origin != null && !requestOrigin(request).equals(origin) )
            return true;
        return false;
    }

    /**
     * Returns true if this request is a CORS preflight request. A preflight request is a request that satisfies all of the following conditions.
     * The request is a cross-origin request. The request uses the OPTIONS method. The request has the Access-Control-Request-Method header. These 
     * headers provide the request method and other information that the server can use to send it's response. If the request is not a 
     * preflight request, it is considered to be either a simple cross-origin request or a same-origin request.
     *
     * @param request the HTTP request
     * @return true if the request is a CORS preflight request
     */
    boolean isPreflightRequest(HttpServletRequest request) {
        boolean isCorsRequest = isCrossOriginRequest(request);
        boolean isOptions = HttpMethod.OPTIONS.equals(request.getMethod());
        String requestMethod = request.getHeader("Access-Control-Request-Method");
        boolean hasRequestMethod = null != requestMethod;
        // All three conditions must hold. An OPTIONS request without Access-Control-Request-Method
        // is treated as an ordinary request.
        return isCorsRequest && isOptions && hasRequestMethod;
    }

    static String requestOrigin(HttpServletRequest request) {
        String requestOrigin = UriRequest.uriRequest(request).getOrigin();
        return requestOrigin;
    }
}
