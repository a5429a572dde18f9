package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that can write its own response for an error status raised while it was serving a
 * request.
 */
public interface ErrorResponseHandler
{
    /**
     * @return true when the response has been written, false to let the standard error page be
     *         rendered
     */
    boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
            throws ServletException, IOException;
}
