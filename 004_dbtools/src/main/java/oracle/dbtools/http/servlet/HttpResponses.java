/*
 * Shared factory, reached through getInstance, for response objects that all use the content types
 * given at construction. normalize wraps a live response, and response creates a synthetic one for
 * a request.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.mime.ContentTypesProvider;

public class HttpResponses {

    /**
     * The original response is first adapted to a delegate, then wrapped together with the request
     * and content types.
     */
    public HttpServletResponse normalize(HttpServletRequest request, HttpServletResponse response) {
        return new NormalizedServletResponse(request,
                                             contentTypes,
                                             new HttpServletResponseDelegateAdaptor(response));
    }

    public SyntheticHttpResponse response(HttpServletRequest request) {
        return new SyntheticHttpResponse(request, contentTypes);
    }

    public static HttpResponses getInstance() {
        return INSTANCE;
    }

    private HttpResponses(ContentTypes contentTypes) {
        this.contentTypes = contentTypes;
    }

    private final ContentTypes contentTypes;

    private static final HttpResponses INSTANCE = new HttpResponses(ContentTypesProvider.getInstance());
}
