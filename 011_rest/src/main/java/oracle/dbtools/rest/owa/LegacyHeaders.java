package oracle.dbtools.rest.owa;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The CGI variables a PL/SQL handler gets besides the standard ones, telling it where it was
 * called: the root the request was mapped to ({@code X-REQUEST-BASE}), the path below that root
 * ({@code X-REQUEST-PATH}), the HTTP method ({@code X-REQUEST-METHOD}) and the character set of the
 * request body ({@code X-REQUEST-CHARSET}). A handler reads them with {@code owa_util.get_cgi_env}.
 */
final class LegacyHeaders
{
    static final String BASE = "X-REQUEST-BASE";

    static final String CHARSET = "X-REQUEST-CHARSET";

    static final String METHOD = "X-REQUEST-METHOD";

    static final String PATH = "X-REQUEST-PATH";

    private LegacyHeaders()
    {
    }

    /**
     * @param request the request being served
     * @return its extra CGI variables
     */
    static MultiMap<String, String> legacyHeaders(final HttpServletRequest request)
    {
        final UriRequest uri = UriRequest.uriRequest(request);
        // Each of the four names gets exactly one value.
        final ImmutableMultiMap.Builder<String, String> headers = Immutables.multiMaps().builder();
        headers.add(BASE, uri.getContextPathURI().toString());
        final String path = uri.getPathInfo();
        // When the request maps to the root itself, there is no path info, so the handler still
        // sees "/".
        headers.add(PATH, path == null ? "/" : path);
        headers.add(METHOD, request.getMethod());
        final String charset = request.getCharacterEncoding();
        // A request that names no charset is taken as UTF-8. This is also the default
        // RequestBodyParsing uses to decode the body text.
        headers.add(CHARSET, charset == null ? "UTF-8" : charset);
        return headers.build();
    }
}
