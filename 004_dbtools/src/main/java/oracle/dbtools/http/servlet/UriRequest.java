package oracle.dbtools.http.servlet;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The URI of a request, split into scheme, host, port, context path, path info and query string,
 * with helpers to resolve locations against it. Instances are immutable; {@link #modify()} makes
 * changed copies.
 * <p>
 * Paths are kept both raw (percent encoded, as in the request line) and decoded.
 */
public final class UriRequest
{
    private UriRequest(Builder b)
    {
        this.scheme = b.scheme;
        this.serverName = b.serverName;
        this.serverPort = b.serverPort;
        this.contextPath = b.contextPath;
        this.pathInfo = b.pathInfo;
        this.rawPathInfo = b.rawPathInfo;
        this.queryParameters = b.queryParameters;
        this.queryString = b.queryString;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof UriRequest))
        {
            return false;
        }
        // Equality goes by the full text, built from the raw path and raw query, so two spellings
        // of the same path are unequal. It throws like getURI when the text cannot be parsed, and
        // hashCode uses the same text.
        return getAbsoluteLocation().equals(((UriRequest) obj).getAbsoluteLocation());
    }

    /**
     * The full URI of the request, query string included, as text.
     */
    public String getAbsoluteLocation()
    {
        return getURI().toString();
    }

    /**
     * The URI of the folder holding the request's resource: the request URI up to its last '/'.
     */
    public URI getBaseURI()
    {
        String path = getRequestURI();
        // With no '/' this is -1 and the path part is empty, leaving the bare origin; /ords/hr/emp
        // gives the origin plus /ords/hr/.
        int slash = path.lastIndexOf('/');
        return URIs.create(origin() + path.substring(0, slash + 1));
    }

    public String getContextPath()
    {
        return contextPath;
    }

    /**
     * The URI of the root of the web application, ending in '/'.
     */
    public URI getContextPathURI()
    {
        // An empty context path gives origin plus '/', and with no origin just '/'.
        return URIs.create(origin() + contextPath + '/');
    }

    /**
     * The first segment of the decoded path info, such as {@code hr} for {@code /hr/emp/}; null
     * when the path info is empty.
     */
    public String getFirstPathSegment()
    {
        // A path without a leading '/' works too: hr/emp also gives hr, while "/" and "//x" give
        // an empty first segment, hence null.
        String path = pathInfo == null ? "" : pathInfo;
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.indexOf('/', start);
        String segment = end == -1 ? path.substring(start) : path.substring(start, end);
        return segment.isEmpty() ? null : segment;
    }

    /**
     * The origin of the request, such as {@code https://example.com:8443}; default ports are
     * left out.
     */
    public String getOrigin()
    {
        return origin();
    }

    /**
     * The decoded path below the context path, starting with '/', or null when there is none.
     */
    public String getPathInfo()
    {
        return pathInfo;
    }

    /**
     * The decoded query parameters, in order.
     */
    public MultiMap<String, String> getQueryParameters()
    {
        return queryParameters;
    }

    /**
     * The raw query string, or null when there is none.
     */
    public String getQueryString()
    {
        return queryString;
    }

    /**
     * The raw (percent encoded) path below the context path, or null when there is none.
     */
    public String getRawPathInfo()
    {
        return rawPathInfo;
    }

    /**
     * The raw path of the request: context path and raw path info.
     */
    public String getRequestURI()
    {
        return contextPath + (rawPathInfo == null ? "" : rawPathInfo);
    }

    /**
     * The request URI without its query string.
     */
    public StringBuffer getRequestURL()
    {
        return new StringBuffer(origin()).append(getRequestURI());
    }

    public String getScheme()
    {
        return scheme;
    }

    public String getServerName()
    {
        return serverName;
    }

    public int getServerPort()
    {
        return serverPort;
    }

    /**
     * The full URI of the request, query string included.
     *
     * @throws URIs.IllegalURIException when the request URI cannot be parsed
     */
    public URI getURI()
    {
        StringBuilder b = new StringBuilder();
        b.append(getRequestURL());
        if (queryString != null)
        {
            b.append('?').append(queryString);
        }
        return URIs.create(b.toString());
    }

    @Override
    public int hashCode()
    {
        return getAbsoluteLocation().hashCode();
    }

    public boolean isSecure()
    {
        // A null scheme is not secure.
        return "https".equalsIgnoreCase(scheme);
    }

    /**
     * A builder starting from this request URI.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    /**
     * Makes a location absolute: absolute URIs are kept, a location starting with {@code ^/} is
     * resolved against the root of the web application, and any other against the request URI.
     */
    public String resolveLocation(String location)
    {
        if (location == null)
        {
            return null;
        }
        if (location.startsWith("^/"))
        {
            return URIs.resolve(getContextPathURI(), location.substring(2)).toString();
        }
        // Throws like URIs.create when the location cannot be parsed.
        URI uri = URIs.create(location);
        if (uri.isAbsolute())
        {
            return uri.toString();
        }
        // Resolves against the full request URI, query included: emp/ under /ords/hr/dept gives
        // /ords/hr/emp/.
        return URIs.resolve(getURI(), uri).toString();
    }

    @Override
    public String toString()
    {
        // Builds the same text as getURI without parsing it, so it works even for a request URI
        // that cannot be parsed.
        StringBuilder b = new StringBuilder();
        b.append(getRequestURL());
        if (queryString != null)
        {
            b.append('?').append(queryString);
        }
        return b.toString();
    }

    private String origin()
    {
        // Without a scheme every URI built here is a path only, with no scheme, host or port.
        if (scheme == null)
        {
            return "";
        }
        StringBuilder b = new StringBuilder();
        b.append(scheme).append("://").append(serverName);
        if (serverPort > 0 && !(("http".equalsIgnoreCase(scheme) && serverPort == 80) || ("https".equalsIgnoreCase(scheme) && serverPort == 443)))
        {
            b.append(':').append(serverPort);
        }
        return b.toString();
    }

    /**
     * A builder starting from the URI of the request.
     */
    public static Builder builder(HttpServletRequest request)
    {
        return uriRequest(request).modify();
    }

    /**
     * The URI of the request.
     */
    public static UriRequest uriRequest(HttpServletRequest request)
    {
        Objects.requireNonNull(request);
        Builder b = new Builder();
        b.scheme = request.getScheme();
        b.serverName = request.getServerName();
        b.serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        b.contextPath = contextPath == null ? "" : contextPath;
        String requestUri = request.getRequestURI();
        String raw = null;
        if (requestUri != null)
        {
            // The raw path info is the request URI minus the context path. An empty context path
            // always matches. A request URI that does not start with the context path is kept
            // whole.
            raw = requestUri.startsWith(b.contextPath) ? requestUri.substring(b.contextPath.length()) : requestUri;
        }
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        // The container gives servlet path and path info already decoded; together they are the
        // decoded path below the context path.
        String decoded = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
        if (decoded.isEmpty())
        {
            // Only when the container gives neither is the raw path decoded here.
            decoded = raw == null || raw.isEmpty() ? null : URLEncoding.decode(raw);
        }
        // A raw path missing from the request is rebuilt by encoding the decoded one.
        b.rawPathInfo = raw == null || raw.isEmpty() ? (decoded == null ? null : encodePath(decoded)) : raw;
        b.pathInfo = decoded;
        b.queryString = request.getQueryString();
        b.queryParameters = parseQuery(b.queryString);
        return b.build();
    }

    /**
     * The URI of a path below a base URI, such as the root of an API.
     *
     * @param base the URI of the root of the web application; a relative URI is itself a path
     *            below the root of an unknown web application, and the request then has no origin
     * @param path the decoded path below it, or null
     */
    public static UriRequest uriRequest(URI base, String path)
    {
        Builder b = new Builder();
        if (!base.isAbsolute())
        {
            // A relative URI, such as the base path of an API, is a path below the root of any web
            // application: no origin, no context path, and the path info is that path.
            b.scheme = null;
            b.serverName = null;
            // A base of api/ with the path emp gives the path info /api/emp.
            String below = (base.getPath() == null ? "" : base.getPath()) + (path == null ? "" : path);
            return b.pathInfo(below.startsWith("/") ? below : '/' + below).build();
        }
        // An absolute URI without a host, such as a file URI, falls back to http and localhost.
        b.scheme = base.getScheme() == null ? "http" : base.getScheme();
        b.serverName = base.getHost() == null ? "localhost" : base.getHost();
        // getPort is -1 when the URI has no port, which origin leaves out.
        b.serverPort = base.getPort();
        String rawBase = base.getRawPath() == null ? "" : base.getRawPath();
        b.contextPath = rawBase.endsWith("/") ? rawBase.substring(0, rawBase.length() - 1) : rawBase;
        b.queryString = base.getRawQuery();
        b.queryParameters = parseQuery(b.queryString);
        if (path != null)
        {
            // The builder has no raw path yet, so pathInfo encodes this path from scratch.
            b.pathInfo(path.startsWith("/") ? path : '/' + path);
        }
        return b.build();
    }

    /**
     * Percent encodes a decoded path, keeping '/' and the characters allowed in path segments.
     */
    static String encodePath(String path)
    {
        StringBuilder b = new StringBuilder(path.length());
        // Encodes UTF-8 bytes, not chars: a space gives %20 and é gives %C3%A9. '%', '?' and '#'
        // are encoded too, so the input must be decoded text.
        for (byte x : path.getBytes(StandardCharsets.UTF_8))
        {
            // Masks the signed byte to 0..255 so that the HEX lookups stay in range.
            int c = x & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || PATH_CHARS.indexOf(c) >= 0)
            {
                b.append((char) c);
            }
            else
            {
                b.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return b.toString();
    }

    private static String encodeQuery(MultiMap<String, String> parameters)
    {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entries())
        {
            if (b.length() > 0)
            {
                b.append('&');
            }
            b.append(URLEncoding.encode(parameter.getKey()));
            if (parameter.getValue() != null)
            {
                b.append('=').append(URLEncoding.encode(parameter.getValue()));
            }
        }
        // With no parameters this is null, so no '?' is appended. A null value gives a bare name
        // without '='.
        return b.length() == 0 ? null : b.toString();
    }

    /**
     * The decoded fields of a raw query string, in order; none when it is null.
     */
    public static ImmutableMultiMap<String, String> parseQuery(String queryString)
    {
        return QUERY.parse(true, queryString);
    }

    /**
     * Makes a changed copy of a request URI.
     */
    public static final class Builder
    {
        private Builder()
        {
        }

        private Builder(UriRequest existing)
        {
            this.scheme = existing.scheme;
            this.serverName = existing.serverName;
            this.serverPort = existing.serverPort;
            this.contextPath = existing.contextPath;
            this.pathInfo = existing.pathInfo;
            this.rawPathInfo = existing.rawPathInfo;
            this.queryParameters = existing.queryParameters;
            this.queryString = existing.queryString;
        }

        /**
         * Adds a value to the query parameter.
         */
        public Builder addParameter(String name, String value)
        {
            ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
            parameters.add(queryParameters);
            parameters.add(name, value);
            setParameters(parameters.build());
            return this;
        }

        public UriRequest build()
        {
            return new UriRequest(this);
        }

        /**
         * Removes every query parameter.
         */
        public Builder clearParameters()
        {
            // Parameters and query string are cleared together so they stay in step.
            queryParameters = Immutables.multiMaps().empty();
            queryString = null;
            return this;
        }

        /**
         * Sets the raw context path; a trailing '/' is dropped. The request URI stays the same:
         * when the new context path starts it, the path info becomes the rest of it, so moving
         * {@code /hr} from the path info {@code /hr/emp/} into the context path leaves the path
         * info {@code /emp/}.
         */
        public Builder contextPath(String contextPath)
        {
            String path = contextPath == null ? "" : contextPath;
            // Only one '/' is dropped, so "/" becomes the empty context path.
            path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            // The request URI as it stands under the old context path.
            String requestUri = this.contextPath + (rawPathInfo == null ? "" : rawPathInfo);
            // The new context path must end at a segment boundary: /hr matches /hr/emp but not
            // /hrx/emp. When it does not match, the path info is left alone and the request URI
            // changes.
            if (requestUri.startsWith(path) && (requestUri.length() == path.length() || requestUri.charAt(path.length()) == '/'))
            {
                String rest = requestUri.substring(path.length());
                this.rawPathInfo = rest.isEmpty() ? null : rest;
                this.pathInfo = rest.isEmpty() ? null : URLEncoding.decode(rest);
            }
            this.contextPath = path;
            return this;
        }

        public Builder host(String host)
        {
            this.serverName = host;
            return this;
        }

        /**
         * Sets the decoded path below the context path, followed by optional query parameters,
         * which are added to the existing ones.
         */
        public Builder path(String path)
        {
            String value = path == null ? "" : path;
            // Everything after the first '?' is query. Parsed fields are added, so naming an
            // existing parameter gives it a second value.
            int question = value.indexOf('?');
            if (question != -1)
            {
                ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
                parameters.add(queryParameters);
                parameters.add(parseQuery(value.substring(question + 1)));
                setParameters(parameters.build());
                value = value.substring(0, question);
            }
            return pathInfo(value);
        }

        /**
         * Sets the decoded path below the context path.
         */
        public Builder pathInfo(String pathInfo)
        {
            // An empty path counts as none. When the new path extends the current one, the raw
            // form of the shared start is kept: /a b with raw /a%20b extended to /a b/c gives
            // /a%20b/c.
            if (pathInfo == null || pathInfo.isEmpty())
            {
                this.rawPathInfo = null;
            }
            else if (this.pathInfo != null && this.rawPathInfo != null && pathInfo.startsWith(this.pathInfo))
            {
                // Keeps the original encoding of the unchanged start of the path.
                this.rawPathInfo = this.rawPathInfo + encodePath(pathInfo.substring(this.pathInfo.length()));
            }
            else
            {
                // Any other path is encoded from scratch, dropping the previous raw spelling.
                this.rawPathInfo = encodePath(pathInfo);
            }
            this.pathInfo = pathInfo == null || pathInfo.isEmpty() ? null : pathInfo;
            return this;
        }

        public Builder port(int port)
        {
            this.serverPort = port;
            return this;
        }

        /**
         * Removes every value of the query parameter.
         */
        public Builder removeParameter(String name)
        {
            // With no such parameter nothing is rebuilt, so the existing query string keeps its
            // spelling.
            if (queryParameters.containsKey(name))
            {
                ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
                parameters.add(queryParameters);
                parameters.remove(name);
                setParameters(parameters.build());
            }
            return this;
        }

        public Builder scheme(String scheme)
        {
            this.scheme = scheme;
            return this;
        }

        /**
         * Replaces every value of the query parameter with the one given.
         */
        public Builder setParameter(String name, String value)
        {
            ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
            parameters.add(queryParameters);
            parameters.set(name, value);
            setParameters(parameters.build());
            return this;
        }

        @Override
        public String toString()
        {
            // Builds a throwaway instance, so the text matches what build would give.
            return build().toString();
        }

        private void setParameters(ImmutableMultiMap<String, String> parameters)
        {
            this.queryParameters = parameters;
            // Every parameter change re-encodes the whole query string from the parsed fields, so
            // the raw spelling of the original query is lost.
            this.queryString = encodeQuery(parameters);
        }

        private String contextPath = "";
        private String pathInfo;
        private MultiMap<String, String> queryParameters = Immutables.multiMaps().empty();
        private String queryString;
        private String rawPathInfo;
        private String scheme = "http";
        private String serverName = "localhost";
        /**
         * -1 means no port; origin leaves out any port of 0 or less.
         */
        private int serverPort = -1;
    }

    private final String contextPath;
    private final String pathInfo;
    private final MultiMap<String, String> queryParameters;
    private final String queryString;
    private final String rawPathInfo;
    private final String scheme;
    private final String serverName;
    private final int serverPort;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final FormData QUERY = new FormData();
    /**
     * Kept besides letters and digits: the characters allowed unencoded in a URI path segment,
     * plus '/'.
     */
    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";
}
