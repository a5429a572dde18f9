package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The container's response as seen by {@link NormalizedServletResponse}: errors are sent as plain
 * statuses, so the program's own error pages are used instead of the container's.
 */
class HttpServletResponseDelegateAdaptor extends HttpServletResponseWrapper
{
    HttpServletResponseDelegateAdaptor(HttpServletResponse response)
    {
        super(response);
    }

    @Override
    public void sendError(int sc) throws IOException
    {
        // Unlike sendError, setStatus does not commit the response. This leaves the body to the
        // program's own error page.
        setStatus(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException
    {
        // The message is dropped; only the status is kept.
        setStatus(sc);
    }
}
