package oracle.dbtools.http.servlet;

import javax.servlet.ServletConfig;

/**
 * A request that knows the configuration of the servlet serving it.
 */
public interface HasServletConfig
{
    /**
     * The servlet configuration, or null.
     */
    ServletConfig getServletConfig();
}
