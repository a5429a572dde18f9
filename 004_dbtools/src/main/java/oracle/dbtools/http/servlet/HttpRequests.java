package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpMethod;

/**
 * Only available through getInstance, and shares the HttpResponses singleton.
 */
public class HttpRequests {
    public HttpServletRequest addTrailingSlash(HttpServletRequest request) {
        final String pathInfo = request.getPathInfo();
        // getPathInfo() must not return null here.
        if (pathInfo.endsWith("/")) {
            return request;
        }

        // Returns a new request and leaves the original unchanged. A request that already ends in
        // '/' is returned as-is.
        return modify(request).pathInfo(pathInfo + '/').build();
    }

    public ImmutableHttpServletRequest get(URI base, String path, String... headerPairs) {
        // Always uses an empty body.
        return request("GET", base, path, StreamCopy.emptyStream(), headerPairs);
    }

    public boolean isRead(HttpServletRequest request) {
        String method = request.getMethod();
        // read methods and the 'non-standard' ETAG method, in any case, are reads.
        return (HttpMethod.isRead(method) || "ETAG".equalsIgnoreCase(method));
    }

    public HttpServletRequestBuilder modify(HttpServletRequest request) {
        return HttpServletRequestBuilder.builder(request);
    }

    public HttpServletRequestBuilder modify(ServletRequest request) {
        // A request that is not an HttpServletRequest throws ClassCastException.
        return modify((HttpServletRequest)request);
    }

    /**
     * Internal support method to synthesize a request.
     *
     * @param servletConfig
     *            servlet configuration of the request
     * @param method
     *            HTTP method
     * @param base
     *            base URL
     * @param path
     *            path and any query parameters
     * @param body
     *            request body
     * @param headerPairs
     *            alternating header names and values
     * @return the synthesized request
     */
    public HttpServletRequest request(ServletConfig servletConfig,
                                      String method,
                                      URI base,
                                      String path,
                                      InputStream body,
                                      String... headerPairs) {
        SyntheticRequest request = new SyntheticRequest(servletConfig,
                method,
                base,
                path,
                body,
                headerPairs );
        return request;
    }

    public ServletConfig servletConfig(String contextPath, String... initParameters) {
        return new SyntheticServletConfig(contextPath, initParameters);
    }

    /**
     * Internal support method to synthesize a request.
     *
     * @param method
     *            HTTP method
     * @param base
     *            base URL
     * @param path
     *            path and any query parameters
     * @param body
     *            request body
     * @param headerPairs
     *            alternating header names and values
     * @return the synthesized request
     */
    public ImmutableHttpServletRequest request(String method,
                                      URI base,
                                      String path,
                                      InputStream body,
                                      String... headerPairs) {
        SyntheticRequest request = new SyntheticRequest(method,
                                                        base,
                                                        path,
                                                        body,
                                                        headerPairs );
        return request;
    }

    public HttpServletRequest request(String method, URI base, String path, String body, String... headerPairs) {
        try {
            return request(method, base, path, StreamCopy.toInputStream(body), headerPairs);
        } catch (IOException e) {
            // An IOException from converting the body text is rethrown as unrecoverable.
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    public SyntheticHttpResponse response(HttpServletRequest request) {
        return responses.response(request);
    }

    public static HttpRequests getInstance() {
        return INSTANCE;
    }

    private HttpRequests(HttpResponses responses) {
        this.responses = responses;
    }

    private final HttpResponses responses;

    private static final HttpRequests INSTANCE = new HttpRequests(HttpResponses.getInstance());
}
