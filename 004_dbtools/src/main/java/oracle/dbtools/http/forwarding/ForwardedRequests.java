package oracle.dbtools.http.forwarding;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Sends back the item a servlet created or updated. A servlet names the item in the internal
 * forward header and sets the status; the location is resolved against the request URI, fetched
 * with a GET through the rest of the chain (mapping, dispatch and authorization, as the same user),
 * and that GET's body and content type are sent with the servlet's status. A 201 also carries the
 * location.
 */
@Priority(ring = 0, value = StreamingFiltersOrder.EXTERNAL_SESSION_HANDLING - 1)
@Provides(Filter.class)
public class ForwardedRequests extends HttpFilter {

    @Inject
    ForwardedRequests(HttpRequests requests, HttpResponses responses) {
        this.requests = requests;
        this.responses = responses;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The servlet runs first; the forward header can only be read after it has set it.
        chain.doFilter(request, response);
        final String forwarded = InternalHeaders.FORWARD.get(response);
        if (forwarded == null) {
            return;
        }
        // Cleared so the internal header does not go out with the final response.
        response.setHeader(InternalHeaders.FORWARD.name(), null);

        final UriRequest uri = UriRequest.uriRequest(request);
        final String location = uri.resolveLocation(forwarded);
        // Only a location below the root of this web application can be fetched here.
        if (!location.startsWith(uri.getContextPathURI().toString())) {
            throw new InternalServerException(Reason.reason("location", HttpMessages.from(HttpMessages.ForwardedRequests_InvalidLocation)));
        }
        final URI target = URIs.create(location);
        // The GET is built from the original request, so it carries the same user but no body.
        final HttpServletRequestBuilder get = requests.modify(request).method("GET").removeBody();
        // The original query parameters are removed, so only the query of the location applies to
        // the GET.
        for (String name : uri.getQueryParameters().keySet()) {
            get.removeParameter(name);
        }
        final String query = target.getRawQuery();
        // The path is made relative to the context path, with the raw query of the location
        // appended unchanged when there is one.
        final HttpServletRequest item = get.path(URIs.pathInfo(uri.getContextPath(), target) + (query == null ? "" : "?" + query)).build();
        // A synthetic response holds the GET's result so its body and content type can be copied
        // afterwards.
        final SyntheticHttpResponse fetched = responses.response(item);
        ((FilterChainImpl) chain).duplicate().doFilter(item, fetched);

        // The servlet's status is kept. Only a 201 gets the Location header.
        if (response.getStatus() == HttpServletResponse.SC_CREATED) {
            response.setHeader(HttpHeader.LOCATION.text(), location);
        }
        response.setContentType(fetched.getContentType());
        // This copies the fetched body after the content type is set, since that must come before
        // the body is written.
        StreamCopy.drain(fetched.getBodyStream(), response.getOutputStream());
    }

    private final HttpRequests requests;
    private final HttpResponses responses;
}
