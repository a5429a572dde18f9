package oracle.dbtools.common.ucp;

import java.util.Properties;

/**
 * Raised when a pooled connection cannot be given the labels requested for it (its container,
 * its proxy schema, and so on); the phase tells which step failed.
 */
public class ConnectionLabelingException extends RuntimeException
{
    /**
     * The steps of labelling a connection.
     */
    public enum Phase
    {
        /**
         * The requested schema may not be used.
         */
        BLACKLIST,
        /**
         * Switching to the requested container failed.
         */
        SET_CONTAINER,
        /**
         * Opening a proxy session for the requested schema failed.
         */
        PROXY_TO_SCHEMA,
        /**
         * Turning auto-commit off failed.
         */
        DISABLE_AUTO_COMMIT
    }

    public ConnectionLabelingException(final Phase phase, final String url, final Properties labels,
            final Throwable cause)
    {
        // The message names the phase, the URL and the labels, and adds the cause's message when
        // there is a cause.
        super(phase + " failed for " + url + " with labels " + labels
                + (cause == null ? "" : ": " + cause.getMessage()), cause);
        // Kept so callers can tell which step failed without reading the message.
        this.phase = phase;
    }

    public Phase phase()
    {
        return phase;
    }

    private final Phase phase;

    private static final long serialVersionUID = 1L;
}
