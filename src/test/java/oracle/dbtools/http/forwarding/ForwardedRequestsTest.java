package oracle.dbtools.http.forwarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;

/**
 * How a location named by a servlet is fetched: a bare id below the request URI, without the query
 * or the body length of the request, and a location outside the web application refused with the
 * program's own server error (the forward through the running web application is shown in DBCATest).
 */
class ForwardedRequestsTest
{
    @Test
    void idIsFetchedBelowTheRequestWithoutItsQuery() throws Exception
    {
        // The forward names only the bare id 1, which is resolved below hr/items/; the dryRun
        // query of the POST must not reach the fetch.
        SyntheticHttpResponse response = forward("1", "hr/items/?dryRun=true");
        assertEquals(201, response.getStatus());
        // Status and Location come from the forward, while the body is the servlet's GET line:
        // query null and length -1, though the POST carried Content-Length 2.
        assertEquals("http://localhost:8080/rest/hr/items/1", response.getHeader("Location"));
        assertEquals("GET /rest/hr/items/1 null -1", StreamCopy.string(response.getBodyStream()));
        // The internal FORWARD header must not be left on the response the client gets.
        assertNull(response.getHeader(InternalHeaders.FORWARD.name()));
    }

    @Test
    void locationOutsideTheWebApplicationIsAServerError()
    {
        // An absolute URI on another host and a path outside the /rest context both count as
        // outside the application.
        for (String outside : new String[] { "http://elsewhere.example/rest/hr/items/1", "/restricted/hr/items/1" })
        {
            // The filter throws rather than writing a response, so forward never returns here.
            InternalServerException e = assertThrows(InternalServerException.class, () -> forward(outside, "hr/items/"), outside);
            assertEquals(500, e.statusCode());
            assertEquals("The location the request was forwarded to is not valid.", e.reasons().iterator().next().toString());
        }
    }

    private static SyntheticHttpResponse forward(String location, String path) throws Exception
    {
        HttpServletRequest request = HttpRequests.getInstance().request("POST", URI.create("http://localhost:8080/rest/"), path, "{}", "Content-Length", "2");
        SyntheticHttpResponse response = HttpResponses.getInstance().response(request);
        new Filters(List.of(new ForwardedRequests(HttpRequests.getInstance(), HttpResponses.getInstance()))).filter(new GenericServlet()
        {
            @Override
            public void service(ServletRequest req, ServletResponse res) throws IOException
            {
                HttpServletRequest http = (HttpServletRequest) req;
                // The GET branch serves the fetch; any other method is the original POST, which
                // asks for the forward.
                if ("GET".equals(http.getMethod()))
                {
                    res.getWriter().print("GET " + http.getRequestURI() + " " + http.getQueryString() + " " + http.getContentLength());
                    return;
                }
                ((HttpServletResponse) res).setStatus(HttpServletResponse.SC_CREATED);
                // location is captured from forward's argument.
                InternalHeaders.FORWARD.set((HttpServletResponse) res, location);
            }
        }, request, response);
        return response;
    }
}
