package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Something that writes (part of) an HTTP response.
 */
public interface HasServletResponse
{
    /**
     * Writes the response.
     *
     * @return true when a complete response, body included, was written
     */
    boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
