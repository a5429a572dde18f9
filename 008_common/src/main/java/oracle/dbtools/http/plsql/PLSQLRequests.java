package oracle.dbtools.http.plsql;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Tells which requests are for the PL/SQL gateway, judged by the path below the request's context
 * path:
 * <ul>
 * <li>the context root itself ({@code /}), which runs the default page,</li>
 * <li>a single path segment naming a procedure, such as {@code /f}, {@code /hr.emp_pkg.list} or
 * {@code /!hr.flexible} (flexible parameters),</li>
 * <li>two numeric segments of a GET without a query, such as {@code /100/1}, a short form of
 * {@code f?p=100:1}.</li>
 * </ul>
 */
public final class PLSQLRequests
{
    private PLSQLRequests()
    {
    }

    /**
     * Tells whether the request is for the PL/SQL gateway.
     */
    public static boolean matches(ServletRequest request)
    {
        // Only HTTP requests have a URI to judge, so other requests are never matched.
        if (!(request instanceof HttpServletRequest))
        {
            return false;
        }
        HttpServletRequest req = (HttpServletRequest) request;
        String path = relativePath(req);
        if (path == null)
        {
            return false;
        }
        // An empty path is the context path without a trailing '/', such as /ords.
        if (path.isEmpty() || "/".equals(path))
        {
            return true;
        }
        // With -1, split keeps trailing empty segments: "/f/" gives two segments and "/100/1/"
        // gives three, so neither is matched.
        String[] segments = path.substring(1).split("/", -1);
        if (segments.length == 1)
        {
            return isProcedureName(segments[0]);
        }
        // The numeric short form applies only to a GET without a query, so /100/1?x=1 or a POST to
        // /100/1 is not matched.
        if (segments.length == 2 && req.getQueryString() == null && "GET".equalsIgnoreCase(req.getMethod()))
        {
            return isNumber(segments[0]) && isNumber(segments[1]);
        }
        return false;
    }

    /**
     * Tells whether the request is for a static file served by APEX through the gateway: the
     * {@code wwv_flow_file_mgr.get_file} procedure, or an APEX friendly URL of the form
     * {@code /r/<workspace>/<application>/files/static/...}.
     */
    public static boolean matchesAPEXStaticResource(HttpServletRequest request)
    {
        String path = relativePath(request);
        if (path == null)
        {
            return false;
        }
        // The comparison ignores case, so /WWV_FLOW_FILE_MGR.GET_FILE matches too.
        String lower = path.toLowerCase();
        if (lower.equals("/wwv_flow_file_mgr.get_file") || lower.equals("/" + "!wwv_flow_file_mgr.get_file"))
        {
            return true;
        }
        // For example, /r/ws/app/files/static/v1/app.js matches; "/files/static/" may appear
        // anywhere after /r/.
        return lower.startsWith("/r/") && lower.contains("/files/static/");
    }

    private static boolean isNumber(String segment)
    {
        if (segment.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < segment.length(); i++)
        {
            // Character.isDigit accepts any Unicode digit, not only 0-9.
            if (!Character.isDigit(segment.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A procedure name is a non-empty segment of letters, digits and the characters
     * {@code _ $ # . !}, optionally starting with {@code !}.
     */
    private static boolean isProcedureName(String segment)
    {
        // Only one leading '!' is stripped; any further '!' fails the character check below.
        String name = segment.startsWith("!") ? segment.substring(1) : segment;
        if (name.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.'))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The request URI below the context path, or null when the URI is not under it.
     */
    private static String relativePath(HttpServletRequest request)
    {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (uri == null)
        {
            return null;
        }
        if (contextPath == null)
        {
            contextPath = "";
        }
        // With the root context the path is "", so every URI is under it.
        if (!uri.startsWith(contextPath))
        {
            return null;
        }
        // For example, the URI /ords/f under the context /ords gives /f.
        return uri.substring(contextPath.length());
    }
}
