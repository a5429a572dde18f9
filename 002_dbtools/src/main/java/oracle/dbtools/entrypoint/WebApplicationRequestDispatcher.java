package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves every HTTP request that reaches the web application; provided by the application scope
 * and called by {@link WebApplicationServlet}.
 */
public interface WebApplicationRequestDispatcher
{
    /**
     * Serves the request.
     *
     * @param servletConfig the configuration of the servlet that received the request
     */
    void service(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
