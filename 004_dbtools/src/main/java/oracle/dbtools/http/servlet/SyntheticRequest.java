/*
 * Builds an in-memory HttpServletRequest from a method, a base URI, a relative path, headers and a
 * body. The constructor forces the base path to end in a slash and strips leading slashes from the
 * path so that it resolves below the base. The context path is the base path without its trailing
 * slash, and the decoded remainder plus the query becomes the request path of a UriRequest. URL,
 * server, scheme, path info, query and parameter getters are all answered by that UriRequest,
 * header getters by the fixed EntityHeaders, and the body by a single ServletInputStream. Only
 * attributes and the character encoding can change after construction. Session, authentication and
 * async operations either return null or false or throw IllegalStateException.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A request made up in code rather than received from a client: a method, a URI below a base URI
 * (the root of the web application), headers and a body. It has no session, no user and no
 * container behind it.
 */
class SyntheticRequest implements ImmutableHttpServletRequest, HasServletConfig
{
    /**
     * @param base the URI of the root of the web application
     * @param path the path below the base, with any query string
     * @param headerPairs alternating header names and values
     */
    SyntheticRequest(String method, URI base, String path, InputStream body, String... headerPairs)
    {
        // No servlet config is given, so getServletContext returns null for requests built this
        // way.
        this(null, method, base, path, body, headerPairs);
    }

    SyntheticRequest(ServletConfig servletConfig, String method, URI base, String path, InputStream body, String... headerPairs)
    {
        this.servletConfig = servletConfig;
        this.method = method;
        // The base path must end in a slash so that resolving the relative path adds to it instead
        // of replacing its last segment.
        String basePath = base.getRawPath() == null ? "" : base.getRawPath();
        if (!basePath.endsWith("/"))
        {
            basePath = basePath + '/';
        }
        String relative = path == null ? "" : path;
        // Leading slashes are stripped because an absolute path would resolve against the host
        // root and escape the base.
        while (relative.startsWith("/"))
        {
            relative = relative.substring(1);
        }
        URI resolved = URIs.resolve(URIs.create(origin(base) + basePath), relative);
        this.contextPath = basePath.substring(0, basePath.length() - 1);
        UriRequest.Builder uri = UriRequest.uriRequest(URIs.create(origin(base) + basePath), null).modify();
        String rawPath = resolved.getRawPath();
        String query = resolved.getRawQuery();
        // Cutting contextPath.length() characters from the resolved raw path leaves the part below
        // the context, such as "/x/y" for path "x/y". It is percent-decoded, while the query is
        // reattached still encoded.
        uri.path(URLEncoding.decode(rawPath.substring(contextPath.length())) + (query == null ? "" : '?' + query));
        this.uri = uri.build();
        // The header pairs alternate between name and value.
        this.headers = Entities.headers(headerPairs);
        // A null body becomes an empty stream, so getInputStream and getReader never return null.
        this.body = ServletInStream.servletStream(body == null ? StreamCopy.emptyStream() : body);
    }

    @Override
    public boolean authenticate(HttpServletResponse response)
    {
        return false;
    }

    @Override
    public String changeSessionId()
    {
        throw new IllegalStateException("A made up request has no session");
    }

    @Override
    public AsyncContext getAsyncContext()
    {
        throw new IllegalStateException("A made up request is not asynchronous");
    }

    @Override
    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames()
    {
        return Collections.enumeration(new ArrayList<>(attributes.keySet()));
    }

    @Override
    public String getAuthType()
    {
        return null;
    }

    @Override
    public String getCharacterEncoding()
    {
        if (characterEncoding != null)
        {
            return characterEncoding;
        }
        String contentType = getHeader("Content-Type");
        if (contentType != null)
        {
            // The search is case-insensitive, but the value is cut from the original header, so
            // its case is kept.
            int charset = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (charset != -1)
            {
                String value = contentType.substring(charset + "charset=".length());
                int end = value.indexOf(';');
                // Example: text/plain; charset="UTF-8"; x=1 gives UTF-8, because the value stops
                // at the next semicolon and is then trimmed and unquoted.
                return (end == -1 ? value : value.substring(0, end)).trim().replace("\"", "");
            }
        }
        return null;
    }

    @Override
    public int getContentLength()
    {
        // Gives -1 when the header is absent; a value that is not a number throws
        // NumberFormatException from parseInt.
        return getIntHeader("Content-Length");
    }

    @Override
    public long getContentLengthLong()
    {
        String value = getHeader("Content-Length");
        return value == null ? -1L : Long.parseLong(value.trim());
    }

    @Override
    public String getContentType()
    {
        return getHeader("Content-Type");
    }

    @Override
    public String getContextPath()
    {
        return contextPath;
    }

    @Override
    public Cookie[] getCookies()
    {
        return null;
    }

    @Override
    public long getDateHeader(String name)
    {
        String value = getHeader(name);
        if (value == null)
        {
            return -1L;
        }
        try
        {
            // No time zone is set on the format, so the zone is taken from the text through the
            // zzz field. The US locale matches English day and month names.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            return format.parse(value).getTime();
        }
        catch (ParseException e)
        {
            // An unparsable date throws IllegalArgumentException, which is how the servlet API
            // reports a bad date header.
            throw new IllegalArgumentException(value, e);
        }
    }

    @Override
    public DispatcherType getDispatcherType()
    {
        return DispatcherType.REQUEST;
    }

    @Override
    public String getHeader(String name)
    {
        return headers.get(name);
    }

    @Override
    public Enumeration<String> getHeaderNames()
    {
        return Collections.enumeration(headers.headerNames());
    }

    @Override
    public Enumeration<String> getHeaders(String name)
    {
        EntityHeader header = headers.header(name);
        List<String> values = new ArrayList<>();
        if (header != null)
        {
            for (String value : header.values())
            {
                values.add(value);
            }
        }
        return Collections.enumeration(values);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException
    {
        // The same stream is returned on every call, so bytes read once are gone for later
        // callers.
        return body;
    }

    @Override
    public int getIntHeader(String name)
    {
        String value = getHeader(name);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    @Override
    public String getLocalAddr()
    {
        return "127.0.0.1";
    }

    @Override
    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    @Override
    public Enumeration<Locale> getLocales()
    {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public String getLocalName()
    {
        // The local name and port are those of the base URI, because no real connection exists.
        return uri.getServerName();
    }

    @Override
    public int getLocalPort()
    {
        return uri.getServerPort();
    }

    @Override
    public String getMethod()
    {
        return method;
    }

    @Override
    public String getParameter(String name)
    {
        // Only query string parameters are visible, since the body is never parsed as a form.
        return uri.getQueryParameters().get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        // A new map is built on each call, so changing it has no effect on the request.
        Map<String, String[]> map = new LinkedHashMap<>();
        MultiMap<String, String> parameters = uri.getQueryParameters();
        for (String name : parameters.keySet())
        {
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(new ArrayList<>(uri.getQueryParameters().keySet()));
    }

    @Override
    public String[] getParameterValues(String name)
    {
        Collection<String> values = uri.getQueryParameters().values(name);
        if (values == null || values.isEmpty())
        {
            // Returns null for an absent name, as the servlet API specifies, rather than an empty
            // array.
            return null;
        }
        return values.toArray(new String[values.size()]);
    }

    @Override
    public Part getPart(String name)
    {
        return null;
    }

    @Override
    public Collection<Part> getParts()
    {
        return Collections.emptyList();
    }

    @Override
    public String getPathInfo()
    {
        return uri.getPathInfo();
    }

    @Override
    public String getPathTranslated()
    {
        return null;
    }

    @Override
    public String getProtocol()
    {
        return "HTTP/1.1";
    }

    @Override
    public String getQueryString()
    {
        return uri.getQueryString();
    }

    @Override
    public BufferedReader getReader() throws IOException
    {
        String encoding = getCharacterEncoding();
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        // The reader wraps the same body stream that getInputStream returns, and it decodes as
        // UTF-8 when no encoding is set or named in Content-Type.
        return new BufferedReader(new InputStreamReader(body, charset));
    }

    @Override
    @Deprecated
    public String getRealPath(String path)
    {
        return null;
    }

    @Override
    public String getRemoteAddr()
    {
        return "127.0.0.1";
    }

    @Override
    public String getRemoteHost()
    {
        return "localhost";
    }

    @Override
    public int getRemotePort()
    {
        return -1;
    }

    @Override
    public String getRemoteUser()
    {
        return null;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    @Override
    public String getRequestedSessionId()
    {
        return null;
    }

    @Override
    public String getRequestURI()
    {
        return uri.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL()
    {
        return uri.getRequestURL();
    }

    @Override
    public String getScheme()
    {
        return uri.getScheme();
    }

    @Override
    public String getServerName()
    {
        return uri.getServerName();
    }

    @Override
    public int getServerPort()
    {
        return uri.getServerPort();
    }

    @Override
    public ServletConfig getServletConfig()
    {
        return servletConfig;
    }

    @Override
    public ServletContext getServletContext()
    {
        return servletConfig == null ? null : servletConfig.getServletContext();
    }

    @Override
    public String getServletPath()
    {
        // The servlet path is always empty, so everything below the context path is reported as
        // path info.
        return "";
    }

    @Override
    public HttpSession getSession()
    {
        // No session exists, and none is created even when one is asked for.
        return null;
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        return null;
    }

    @Override
    public Principal getUserPrincipal()
    {
        return null;
    }

    @Override
    public boolean isAsyncStarted()
    {
        return false;
    }

    @Override
    public boolean isAsyncSupported()
    {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie()
    {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdValid()
    {
        return false;
    }

    @Override
    public boolean isSecure()
    {
        return uri.isSecure();
    }

    @Override
    public boolean isUserInRole(String role)
    {
        return false;
    }

    @Override
    public void login(String username, String password)
    {
        throw new IllegalStateException("A made up request cannot log in");
    }

    @Override
    public void logout()
    {
    }

    @Override
    public HttpServletRequestBuilder modify()
    {
        return HttpServletRequestBuilder.builder(this);
    }

    @Override
    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    @Override
    public void setAttribute(String name, Object value)
    {
        // A null value removes the attribute, as the servlet API specifies for setAttribute.
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    @Override
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
    {
        // An unknown name throws UnsupportedEncodingException. Charset.isSupported itself throws
        // for an illegal name or a null one.
        if (!Charset.isSupported(encoding))
        {
            throw new UnsupportedEncodingException(encoding);
        }
        // The stored encoding takes priority over any charset in Content-Type.
        this.characterEncoding = encoding;
    }

    @Override
    public AsyncContext startAsync()
    {
        throw new IllegalStateException("A made up request is not asynchronous");
    }

    @Override
    public AsyncContext startAsync(ServletRequest request, ServletResponse response)
    {
        throw new IllegalStateException("A made up request is not asynchronous");
    }

    @Override
    public String toString()
    {
        // The result is the method and the URI on one line, with the headers on the following
        // lines.
        return method + ' ' + uri + '\n' + headers;
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass)
    {
        throw new IllegalStateException("A made up request cannot be upgraded");
    }

    private static String origin(URI base)
    {
        StringBuilder b = new StringBuilder();
        // A base without a scheme or host falls back to http and localhost. URI.getPort returns -1
        // when no port is given, and in that case the port is left out.
        b.append(base.getScheme() == null ? "http" : base.getScheme()).append("://");
        b.append(base.getHost() == null ? "localhost" : base.getHost());
        if (base.getPort() > 0)
        {
            b.append(':').append(base.getPort());
        }
        return b.toString();
    }

    /**
     * Attributes are kept in insertion order, so getAttributeNames lists them in the order they
     * were first set.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final ServletInputStream body;
    private String characterEncoding;
    private final String contextPath;
    private final EntityHeaders headers;
    private final String method;
    private final ServletConfig servletConfig;
    private final UriRequest uri;
}
