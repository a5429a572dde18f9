/*
 * Keeps the changeable parts of a request copy. Headers, the URI with its query parameters, and
 * attributes sit in builders that are turned into values on demand. Method, cookies, principal,
 * form body and servlet configuration are plain fields that the copy builder reads and sets
 * directly. One constructor captures a live request; the other copies an existing state, so each
 * copy can change apart from its source.
 */
package oracle.dbtools.http.servlet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * The changeable state of a request copy made by {@link HttpServletRequestBuilder}: headers,
 * attributes, URI and query parameters, method, cookies, principal, body and servlet
 * configuration.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class RequestState
{
    /**
     * The state of an existing request.
     */
    RequestState(HttpServletRequest request)
    {
        this.original = request;
        // Headers start as a builder over the request's own headers, so adds and removes change
        // only this copy.
        this.headers = new HTTPRequestEntityHeaders(request).modify();
        this.attributes = AssociativeArrays.builder();
        Enumeration<String> names = request.getAttributeNames();
        // A null enumeration counts as no attributes, and attributes whose value is null are
        // skipped.
        while (names != null && names.hasMoreElements())
        {
            String name = names.nextElement();
            Object value = request.getAttribute(name);
            if (value != null)
            {
                attributes.add(name, value);
            }
        }
        this.uri = UriRequest.uriRequest(request).modify();
        this.method = request.getMethod();
        this.cookies = new ArrayList<>();
        // getCookies gives null when the request has no cookies, and the list then stays empty.
        Cookie[] existing = request.getCookies();
        if (existing != null)
        {
            for (Cookie cookie : existing)
            {
                cookies.add(cookie);
            }
        }
        this.principal = null;
        this.principalRemoved = false;
        // Copies made from this state share this same form body object.
        this.formBody = FormBody.formBody(request);
        this.servletConfig = request instanceof HasServletConfig ? ((HasServletConfig) request).getServletConfig() : null;
    }

    /**
     * A copy of the state that can be changed without changing the original.
     */
    RequestState(RequestState existing)
    {
        this.original = existing.original;
        // Builds the source headers and starts a new builder from them, so changes here leave the
        // source's builder untouched.
        this.headers = existing.headers().modify();
        this.attributes = AssociativeArrays.builder();
        // Attributes are copied by building the source builder and adding each name with its value
        // to a separate builder.
        AssociativeArray copied = existing.attributes.build();
        for (Object name : copied)
        {
            attributes.add(name, copied.get(name));
        }
        this.uri = existing.uri().modify();
        this.method = existing.method;
        // Makes a new list over the same Cookie objects. Adding or removing a cookie here leaves
        // the source list alone, but a Cookie changed in place is seen by both.
        this.cookies = new ArrayList<>(existing.cookies);
        this.principal = existing.principal;
        this.principalRemoved = existing.principalRemoved;
        this.formBody = existing.formBody;
        this.servletConfig = existing.servletConfig;
    }

    void addCookie(String name, String value)
    {
        cookies.add(new Cookie(name, value));
    }

    /**
     * Adds headers given as alternating names and values; a null value is skipped.
     */
    void addHeaders(String... headerValuePairs)
    {
        // Pairs are read two at a time, and a trailing name without a value is ignored. For
        // example, ("A","1","B",null,"C") adds only A: 1.
        for (int i = 0; i + 1 < headerValuePairs.length; i += 2)
        {
            if (headerValuePairs[i + 1] != null)
            {
                headers.add(headerValuePairs[i], headerValuePairs[i + 1]);
            }
        }
    }

    void addParameter(String name, String value)
    {
        uri.addParameter(name, value);
    }

    /**
     * Replaces the Content-Type header.
     */
    void contentType(String type)
    {
        // A null type removes the header instead of setting an empty value.
        if (type == null)
        {
            headers.remove(HttpHeader.CONTENT_TYPE.text());
        }
        else
        {
            headers.set(HttpHeader.CONTENT_TYPE.text(), type);
        }
    }

    EntityHeaders headers()
    {
        // Builds the headers from the builder at call time, so call again after changes to see
        // them.
        return headers.build();
    }

    void method(String method)
    {
        this.method = method;
    }

    void removeHeaders(CharSequence... names)
    {
        for (CharSequence name : names)
        {
            headers.remove(name);
        }
    }

    void removeParameter(String name)
    {
        uri.removeParameter(name);
    }

    void setParameter(String name, String value)
    {
        uri.setParameter(name, value);
    }

    UriRequest uri()
    {
        // Builds the URI, with its query parameters, from the builder at call time.
        return uri.build();
    }

    // These fields have package access so the request builder can read and assign them directly.
    final AssociativeArrays.Builder attributes;
    final List<Cookie> cookies;
    FormBody formBody;
    private final EntityHeaders.Builder headers;
    String method;
    final HttpServletRequest original;
    RoleBasedPrincipal principal;
    boolean principalRemoved;
    ServletConfig servletConfig;
    final UriRequest.Builder uri;
}
