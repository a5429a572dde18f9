package oracle.dbtools.plugin.api.json;

import java.io.IOException;

/**
 * Unchecked failure to read or write a JSON document, usually wrapping the {@link IOException} of
 * the underlying stream.
 */
public class JSONIOException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the failure of the underlying stream
     */
    public JSONIOException(final IOException cause)
    {
        // The stream failure is kept as the cause; being unchecked, it spares every caller of a
        // JSON writer from declaring IOException.
        super(cause);
    }

    /**
     * @param message what failed
     * @param cause the cause, or null
     */
    public JSONIOException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
