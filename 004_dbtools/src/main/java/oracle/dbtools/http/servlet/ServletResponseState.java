package oracle.dbtools.http.servlet;

import java.util.Collection;

/**
 * A response whose status and headers can be read back before it is sent.
 */
public interface ServletResponseState
{
    /**
     * The names of the headers set so far, each once.
     */
    Collection<String> getHeaderNames();

    /**
     * The values of the header, in the order set.
     */
    Collection<String> getHeaders(String name);

    /**
     * The status set so far.
     */
    int getStatus();

    /**
     * True when an error status was set but no body has been written, so a page describing the
     * status should be rendered.
     */
    boolean requiresResponseBody();
}
