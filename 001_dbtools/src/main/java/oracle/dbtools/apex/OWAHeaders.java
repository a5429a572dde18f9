/*
 * Builds the OWA CGI environment for one servlet request as a list of name/value pairs. getHeaders
 * first records the remote user, then copies each request header that
 * OWACGIParameters.isCGIParameter does not match. It then adds fixed gateway values and values
 * taken from the request's host, port, URI and scheme, and finally appends the configured extra
 * headers under the same name filter. The two static helpers decide how the port shows up in
 * HTTP_HOST, HTTP_PORT and SERVER_PORT.
 */
package oracle.dbtools.apex;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Holds the fallback database user and the extra headers given at construction; each getHeaders
 * call reads both and changes neither.
 */
public class OWAHeaders {

    private final String databaseUser;
    /**
     * May be null or empty, in which case getHeaders adds no extra headers.
     */
    private final MultiMap<String, String> extraHeaders;

    public OWAHeaders(String databaseUser, MultiMap<String, String> extraHeaders) {
        this.databaseUser = databaseUser;
        this.extraHeaders = extraHeaders;
    }

    public OWA.Headers getHeaders(final HttpServletRequest req) {
        OWA.Headers owaHeaders = new OWA.Headers();
        String headerName = null;
        String remoteUser = req.getRemoteUser();
        // REMOTE_IDENT gets the container's user as is, possibly null, while REMOTE_USER falls
        // back to databaseUser when no user is authenticated.
        owaHeaders.addHeader("REMOTE_IDENT", remoteUser);
        owaHeaders.addHeader("REMOTE_USER", remoteUser == null ? databaseUser : remoteUser);
        Enumeration<?> headers = req.getHeaderNames();
        while (headers.hasMoreElements()) {
            headerName = (String) headers.nextElement();
            // Names matched here are not copied from the request; the extra headers below go
            // through the same check.
            if (OWACGIParameters.isCGIParameter(headerName)) {
                continue;
            }
            // A header sent several times is added once per value, in the order the container
            // returns them.
            Enumeration<String> values = req.getHeaders(headerName);
            while (values.hasMoreElements()) {
                owaHeaders.addHeader(headerName, values.nextElement());
            }
        }
        owaHeaders.addHeader("APEX_LISTENER_VERSION", Version.INSTANCE.getVersion());
        owaHeaders.addHeader("DAD_NAME", "");
        owaHeaders.addHeader("DOC_ACCESS_PATH", "");
        owaHeaders.addHeader("DOCUMENT_TABLE", "");
        owaHeaders.addHeader("GATEWAY_IVERSION", "3");
        owaHeaders.addHeader("GATEWAY_INTERFACE", "CGI/1.1");
        // getHeader returns only the first value of a header, or null when it is absent.
        owaHeaders.addHeader("HTTP_ACCEPT", req.getHeader(HttpHeader.ACCEPT.text()));
        owaHeaders.addHeader("HTTP_ACCEPT_ENCODING", req.getHeader(HttpHeader.ACCEPT_ENCODING.text()));
        owaHeaders.addHeader("HTTP_ACCEPT_LANGUAGE", req.getHeader(HttpHeader.ACCEPT_LANGUAGE.text()));
        owaHeaders.addHeader("HTTP_ACCEPT_CHARSET", req.getHeader(HttpHeader.ACCEPT_CHARSET.text()));
        owaHeaders.addHeader("HTTP_COOKIE", req.getHeader(HttpHeader.COOKIE.text()));
        owaHeaders.addHeader("HTTP_IF_MODIFIED_SINCE", req.getHeader(HttpHeader.IF_MODIFIED_SINCE.text()));
        owaHeaders.addHeader("HTTP_IF_NONE_MATCH", req.getHeader(HttpHeader.IF_NONE_MATCH.text()));
        // A non-secure request on port 8080 for host "db" gives "db:8080"; an unknown port (-1)
        // gives just "db".
        if (isStandardPort(req)) {
            owaHeaders.addHeader("HTTP_HOST", req.getServerName());
        } else {
            owaHeaders.addHeader("HTTP_HOST", req.getServerName() + ":" + req.getServerPort());
        }
        owaHeaders.addHeader("HTTP_ORACLE_ECID", "");
        // normalizePort turns an unknown port into 80 or 443, so HTTP_PORT always holds a number
        // even when HTTP_HOST carries none.
        owaHeaders.addHeader("HTTP_PORT", normalizePort(req) + "");
        owaHeaders.addHeader("HTTP_REFERER", req.getHeader("referer"));
        owaHeaders.addHeader("HTTP_USER_AGENT", req.getHeader("user-agent"));
        owaHeaders.addHeader("PATH_ALIAS", " ");
        // The URI is split at its last '/': "/ords/apex/f" gives PATH_INFO "/f" and SCRIPT_NAME
        // "/ords/apex". The URI must contain a '/', since lastIndexOf returns -1 otherwise and
        // both substring calls throw.
        owaHeaders.addHeader("PATH_INFO", req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/")));
        owaHeaders.addHeader("PLSQL_GATEWAY", "WebDb");
        owaHeaders.addHeader("QUERY_STRING", req.getQueryString());
        owaHeaders.addHeader("REMOTE_ADDR", req.getRemoteAddr());
        owaHeaders.addHeader("REQUEST_CHARSET", "AL32UTF8");
        owaHeaders.addHeader("REQUEST_IANA_CHARSET", Text.defaultEncoding());
        owaHeaders.addHeader("REQUEST_METHOD", req.getMethod());
        // Both REQUEST_PROTOCOL and REQUEST_SCHEME carry the scheme, such as "https", while
        // SERVER_PROTOCOL carries a string such as "HTTP/1.1".
        owaHeaders.addHeader("REQUEST_PROTOCOL", req.getScheme());
        owaHeaders.addHeader("REQUEST_SCHEME", req.getScheme());
        owaHeaders.addHeader("SCRIPT_NAME", req.getRequestURI().substring(0, req.getRequestURI().lastIndexOf("/")));
        owaHeaders.addHeader("SCRIPT_PREFIX", "");
        owaHeaders.addHeader("SERVER_NAME", req.getServerName());
        owaHeaders.addHeader("SERVER_PORT", normalizePort(req) + "");
        owaHeaders.addHeader("SERVER_PROTOCOL", req.getProtocol());
        owaHeaders.addHeader("SERVER_SOFTWARE", "Mod-Apex");
        owaHeaders.addHeader("WEB_AUTHENT_PREFIX", " ");
        // Extra headers are added after all the values above, so they come last in the list.
        if (!NullOrEmpty.nullOrEmpty(extraHeaders)) {
            for (final Map.Entry<String, String> header : extraHeaders.entries()) {
                String extraHeaderName = header.getKey();
                if (OWACGIParameters.isCGIParameter(extraHeaderName)) {
                    continue;
                }
                owaHeaders.addHeader(extraHeaderName, header.getValue());
            }
        }
        return owaHeaders;
    }

    private static boolean isStandardPort(HttpServletRequest req) {
        int serverPort = req.getServerPort();
        // Because && binds tighter than ||, port 80 counts as standard on any request but 443 only
        // on a secure one: a plain request on 443 yields "host:443", while a secure request on 80
        // yields "host".
        return -1 == serverPort || req.isSecure() && serverPort == 443 || serverPort == 80;
    }

    /*
     * Falls back to the default port for the scheme when the server port is
     * unknown (-1).
     */
    private static int normalizePort(HttpServletRequest req) {
        int serverPort = req.getServerPort();
        if (-1 == serverPort) {
            if (req.isSecure()) {
                return 443;
            } else {
                return 80;
            }
        }
        return serverPort;
    }
}
