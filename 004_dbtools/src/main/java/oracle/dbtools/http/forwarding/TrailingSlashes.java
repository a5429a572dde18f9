package oracle.dbtools.http.forwarding;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Retries a 404 read request with a trailing slash added, and redirects the module context path to
 * its slashed form.
 */
@Provides
public class TrailingSlashes {

    @Inject
    TrailingSlashes(Log log, HttpRequests requests, HttpResponses responses) {
        this.log = log;
        this.requests = requests;
        this.responses = responses;
    }

    // If this is an error, but we think it might actually be a good
    // request, return where it might be, otherwise null.
    public String checkForMissingTrailingSlash(HttpServletRequest request, FilterChain chain, int status) {
        String method = request.getMethod();
        String requestUri = request.getRequestURI();
        // Only a 404 on a read method, for a path not already ending in a slash, is retried. A
        // null chain leaves nothing to re-dispatch to.
        if (404 == status && HttpMethod.isRead(method) && !requestUri.endsWith("/") && chain != null) {
            HttpServletRequest modified = requests.addTrailingSlash(request);

            // We are doing this to see if the resource addressed might be missing a trailing
            // slash.
            SyntheticHttpResponse response = responses.response(modified);
            try {

                // The rest of the chain runs again against the modified request. Only the status
                // of the synthetic response is inspected afterwards.
                chain.doFilter(modified, response);

                // So far so good, if it's no longer not found then the resource actually exists
                // and we missed a trailing slash somehow, so now we can construct a redirect
                // without knowing explicitly what kind of resource we were addressing.
                int modifiedStatus = response.getStatus();
                // Any status other than 404, including an error or a redirect, is taken as proof
                // that the slashed resource exists.
                if (404 == modifiedStatus) {
                    log.finest("re-dispatching request with trailing slash produces not found status");

                    // Modified request did not give us any better results
                    return null;
                } else {
                    // Try to redirect, we think we can give more information to the user agent
                    log.fine("resource addressed without trailing slash, redirecting to correct location");
                    UriRequest uri = UriRequest.uriRequest(modified);
                    // The location comes from the modified request, so it already carries the
                    // added slash.
                    return uri.getAbsoluteLocation();
                }
            } catch (Throwable t) {
                // Any Throwable from the retry, Errors included, is logged at finest and turned
                // into null, so the caller keeps its original 404.
                log.finest(t);

                // Thrown an exception, bad news
                return null;
            }
        } else {
            return null;
        }
    }

    // If we hit the context path of the module, we need to redirect to
    // include the trailing slash so we can resolve relative URLs
    public void checkTrailingSlashOnContextPath(HttpServletRequest request) throws MovedPermanentlyException {
        String absolutePath = request.getRequestURI();
        String contextPath = request.getContextPath();
        // A context path of "/" is left alone. getRequestURI excludes the query string, so the
        // redirect target is the bare path plus "/", for example "/app" to "/app/".
        if (contextPath.equals(absolutePath) && !"/".equals(contextPath)) {
            throw new MovedPermanentlyException(absolutePath + "/");
        }
    }

    private final Log log;
    private final HttpRequests requests;
    private final HttpResponses responses;

}
