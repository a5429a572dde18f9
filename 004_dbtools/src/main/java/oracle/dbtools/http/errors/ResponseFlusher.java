package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Sends what is left of a response to the client. Failing to do so usually means the client went
 * away, which is logged rather than raised, since nothing more can be sent to it.
 */
class ResponseFlusher
{
    ResponseFlusher(Log log, HttpServletRequest request)
    {
        this.log = log;
        this.request = request;
    }

    /**
     * Commits and flushes the response.
     */
    void flushBuffer(ServletResponse response)
    {
        try
        {
            response.flushBuffer();
        }
        catch (IOException e)
        {
            // A failed flush is only logged, so callers never see the IOException.
            handleIOException(response, e);
        }
    }

    /**
     * Logs a failure to write the response.
     */
    void handleIOException(ServletResponse response, IOException e)
    {
        // The request may be null; the log line then names no target.
        String target = request == null ? "" : request.getMethod() + " " + request.getRequestURI();
        // This is logged at a fine level and not raised, because the client can no longer be told
        // anything.
        log.fine("Could not send the response to: " + target + ", the client may have closed the connection: " + e.getMessage());
        log.finest(e);
    }

    private final Log log;
    private final HttpServletRequest request;
}
