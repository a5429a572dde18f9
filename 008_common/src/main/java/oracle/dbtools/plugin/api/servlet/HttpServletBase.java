package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base class for servlets provided by plugins; such servlets are dispatched by their
 * {@code @Dispatches} path templates like any other servlet.
 */
public abstract class HttpServletBase extends HttpServlet
{
    /**
     * HttpServlet is Serializable; keep this value fixed while the serialized form stays the same.
     */
    private static final long serialVersionUID = 4263722411254196093L;
}
