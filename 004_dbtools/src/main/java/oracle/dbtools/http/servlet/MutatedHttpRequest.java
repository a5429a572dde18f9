/*
 * Serves a servlet request from a RequestState snapshot taken in the constructor: headers,
 * attributes, method, URI, cookies, principal, form body and servlet config. The wrapped original
 * request is used only as a fallback. That covers headers missing from the snapshot, encoding and
 * type when there is no Content-Type header, the user principal when none was set or removed, and
 * role checks for principals that are not role-based. Query and form-body parameters are merged
 * once at construction. modify() gives this instance to HttpServletRequestBuilder, which derives
 * another request instead of changing this one.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

class MutatedHttpRequest
extends HttpServletRequestWrapper 
implements ImmutableHttpServletRequest, HasServletConfig, HasFormBody, RequestParameters
{
    
    @Override
    public ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    @Override
    public FormBody formBody() {
        return formBody;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Iterators.enumeration(attributes.iterator());
    }

    @Override
    public String getCharacterEncoding() {
        // Reads the charset from this request's own Content-Type header. If that header has no
        // charset parameter or no value, the result is Text.defaultEncoding(), not the wrapped
        // request's encoding. For example, "text/plain; charset=ISO-8859-1" gives "ISO-8859-1",
        // while "text/plain" gives the default.
        EntityHeader header = header(CONTENT_TYPE);
        if (header == null) {
            return super.getCharacterEncoding();
        }
        String mediaType = header.value();
        ContentType contentType = null;
        String charset = Text.defaultEncoding();
        if (mediaType != null) {
            contentType = ContentType.contentType(mediaType);
            String charsetParameter = contentType.parameter("charset");
            if (charsetParameter != null) {
                contentType = contentType.removeParameter("charset");
                charset = charsetParameter;
            }
        }
        return charset;
        
    }

    @Override
    public int getContentLength() {
        // Reads this request's own headers, so a Content-Length removed with a replaced body is not
        // taken from the wrapped request; an absent header yields -1.
        String text = headers.get(CONTENT_LENGTH);
        if (text == null) {
            return -1;
        }
        return PrimitiveTypes.valueOf(text, Integer.class);
    }

    /**
     * Same lookup on this request's own headers as getContentLength, but the value is converted as
     * a Long.
     */
    @Override
    public long getContentLengthLong() {
        String text = headers.get(CONTENT_LENGTH);
        if (text == null) {
            return -1L;
        }
        return PrimitiveTypes.valueOf(text, Long.class);
    }

    @Override
    public String getContentType() {
        // Returns the mediaType() of this request's own Content-Type after any charset parameter
        // is removed; charset is reported separately by getCharacterEncoding.
        EntityHeader header = header(CONTENT_TYPE);
        if (header == null) {
            return super.getContentType();
        }
        String mediaType = header.value();
        ContentType contentType = null;
        if (mediaType != null) {
            contentType = ContentType.contentType(mediaType);
            String charsetParameter = contentType.parameter("charset");
            if (charsetParameter != null) {
                contentType = contentType.removeParameter("charset");
            }
        }
        return contentType.mediaType(); 
    }

    @Override
    public String getContextPath() {
        return uri.getContextPath();
    }

    @Override
    public Cookie[] getCookies() {
        // Copies the stored list into a new array on each call, so a caller that changes the array
        // leaves the cookies held here unchanged.
        return cookies.toArray(new Cookie[cookies.size()]);
    }

    @Override
    public long getDateHeader(String name) {
        EntityHeader header = header(name);
        if (header == null) {
            return super.getDateHeader(name);
        }
        return header.dateValue();
    }

    /**
     * Like the other single-header getters, this one asks the wrapped request only when this
     * request's headers have no entry for the name.
     */
    @Override
    public String getHeader(String name) {
        EntityHeader header = header(name);
        if (header == null) {
            return super.getHeader(name);
        }
        return header.value();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Lists only the names in this request's own headers, so a header reachable only through
        // the fallback in getHeader is not enumerated.
        return Iterators.enumeration(headers.headerNames().iterator());
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        EntityHeader header = header(name);
        if (header == null) {
            return super.getHeaders(name);
        }
        return Iterators.enumeration(header.values().iterator());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The body is always taken from the form body held here, never from the wrapped request's
        // stream.
        return formBody.body();
    }

    @Override
    public int getIntHeader(String name) {
        EntityHeader header = header(name);
        if (header == null) {
            return super.getIntHeader(name);
        }
        return header.intValue();
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getParameter(String name) {
        // Parameters come only from the merged snapshot; the wrapped request's parameters are
        // never consulted.
        String parameter = parameters.get(name);
        return parameter;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Builds a new LinkedHashMap in the multimap's key order on each call; every value array
        // is a new copy.
        Map<String, String[]> parameters = new LinkedHashMap<>();
        Map<String, Collection<String>> asLists = this.parameters.map();
        for (Map.Entry<String,Collection<String>> fields : asLists.entrySet()) {
            Collection<String> elements = fields.getValue();
            String[] items = elements.toArray(new String[elements.size()]);
            parameters.put(fields.getKey(), items);
        }
        return parameters;
    }
    
    public Enumeration<String> getParameterNames() {
        return Iterators.enumeration(parameters.keySet().iterator());
    }

    public String[] getParameterValues(String name) {
        Collection<String> elements = parameters.values(name);
        if (elements == null) {
            return null;
        }
        String[] items = elements.toArray(new String[elements.size()]);
        return items;
    }
     
    @Override
    public String getPathInfo() {
        return uri.getPathInfo();
    }
 
    @Override
    public String getQueryString() {
        return uri.getQueryString();
    }

    /**
     * The reader decodes the form-body stream, and its close() closes that stream.
     */
    @Override
    public BufferedReader getReader() throws IOException {
        InputStream stream = getInputStream();
        return new RequestBodyReader(Text.reader(stream), stream);
    }
    
    @Override
    public String getRemoteUser() {
        // Derived from getUserPrincipal, so a principal that was replaced or removed is reflected
        // here as well.
        Principal principal = getUserPrincipal();
        if (principal == null) {
            return null;
        }
        return principal.getName();
    }
    
    @Override
    public String getRequestURI() {
        return uri.getRequestURI();
    }
    
    public StringBuffer getRequestURL() {
        return uri.getRequestURL();
    }
    
    public String getScheme() {
        return uri.getScheme();
    }

    public String getServerName() {
        return uri.getServerName();
    }
    
    @Override
    public int getServerPort() {
        return uri.getServerPort();
    }
    
    @Override
    public ServletConfig getServletConfig() {
        return servletConfig;
    }
    
    @Override
    public String getServletPath() {
        // Always the empty string; context path and path info come from the URI snapshot instead.
        return "";
    }
    
    @Override
    public Principal getUserPrincipal() {
        // A principal set on this request wins. When principalRemoved is true and no principal was
        // set, null is returned instead of the container's principal, so a builder can clear the
        // user.
        if (principal != null || principalRemoved) {
            return principal;
        }
    
        HttpServletRequest containerRequest = (HttpServletRequest)super.getRequest();
        Principal containerPrincipal = containerRequest.getUserPrincipal();
        return containerPrincipal;
    }
    
    @Override
    public boolean isSecure() {
        return uri.isSecure();
    }
    
    @Override
    public boolean isUserInRole(String role) {
        // Role-based principals answer role checks themselves. Any other principal falls back to
        // the wrapped request's check.
        Principal principal = getUserPrincipal();
        if (principal == null) {
            return false;
        }
        if (principal instanceof RoleBasedPrincipal) {
            RoleBasedPrincipal roleBased = (RoleBasedPrincipal)principal;
            boolean hasRole = roleBased.isUserInRole(role);
            return hasRole;
        }
        return super.isUserInRole(role);
    }

    public HttpServletRequestBuilder modify() {
        return HttpServletRequestBuilder.builder(this);
    }
    
    @Override
    public String toString() {
        URI uri = getURI();
        StringBuilder b = new StringBuilder();
        Enumeration<String> attrs = getAttributeNames();
        if (attrs.hasMoreElements()) {
            b.append("--Attributes--\n");
            while (attrs.hasMoreElements()) {
                String key = attrs.nextElement();
                Object value = getAttribute(key);
                b.append(key);
                b.append(" = ");
                // These two attributes are printed as "..." instead of their values.
                if("apex.diagnostic.context".equals(key) || "oracle.dbtools.common.di.Services$Builder".equals(key)) b.append("..."); else b.append(value);
                b.append("\n");
            }
            b.append("--Attributes--\n");
        }
        b.append(method);
        b.append(' ');
        b.append(uri.getRawPath());
        String queryString = uri.getQuery();
        if (queryString != null) {
            b.append('?');
            b.append(queryString);
        }
        b.append(' ');
        b.append(getProtocol());
        b.append('\n');
        b.append("Host: ");
        b.append(uri.getHost());
        b.append('\n');
        b.append(headers.toString());
        b.append('\n');
        if (getUserPrincipal() != null) {
            b.append("Principal: ");
            b.append(getUserPrincipal());
            b.append('\n');
        }
        b.append('\n');
        InputStream body = formBody.body();  
        if (!StreamCopy.isEmptyStream(body)) {
            b.append(body);
        }
        return b.toString();
    }
    
    /**
     * Rebuilds the full URI as the request URL plus "?query" when a query string exists, then
     * parses it with URIs.create.
     */
    private final URI getURI() {
        StringBuilder b = new StringBuilder();
        b.append(getRequestURL().toString());
        String queryString = getQueryString();
        if (queryString != null) {
            b.append("?");
            b.append(queryString);
        }
        return URIs.create(b.toString());
    }

    
    /**
     * uri must be assigned before the parameter merge, because the merge reads its query
     * parameters. Query parameters are added to the builder before the form-body parameters.
     */
    MutatedHttpRequest(RequestState state) {
        super(state.original);
        headers = state.headers();
        attributes = state.attributes.build();
        method = state.method;
        uri = state.uri();
        cookies = state.cookies;
        principal = state.principal;
        principalRemoved = state.principalRemoved;
        formBody = state.formBody;
        ImmutableMultiMap.Builder<String,String> parameters = Immutables.multiMaps().builder();
        parameters.add(uri.getQueryParameters());
        parameters.add(formBody.parameters());
        this.parameters = parameters.build();
        servletConfig = state.servletConfig;
    }
    
    private EntityHeader header(CharSequence headerName) {
        return headers.header(headerName);
    }

    private final AssociativeArray<String,Object> attributes;
    private final List<Cookie> cookies;
    private final FormBody formBody;
    private final EntityHeaders headers;
    private final String method;
    private final ImmutableMultiMap<String,String> parameters;
    /**
     * Principal set through the builder; null means fall back to the container's principal unless
     * principalRemoved is true.
     */
    private final RoleBasedPrincipal principal;
    /**
     * True when the builder cleared the principal, so getUserPrincipal returns null even though
     * the container has a user.
     */
    private final boolean principalRemoved;
    private final ServletConfig servletConfig;
    private final UriRequest uri;
    
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * BufferedReader whose close() closes only the original input stream it was given.
     */
    private static final class RequestBodyReader
            extends BufferedReader {

        private RequestBodyReader(Reader in, InputStream stream) {
            super(in);
            this.stream = stream;
        }
        @Override
        public void close() throws IOException {
            stream.close();
        }
        private final InputStream stream;
    }
    
    
}
