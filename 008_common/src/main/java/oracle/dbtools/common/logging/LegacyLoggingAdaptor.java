package oracle.dbtools.common.logging;

import oracle.dbtools.common.util.Log;

/**
 * Presents a class logger obtained from {@code Log.get(...)} as a
 * {@link oracle.dbtools.plugin.api.logging.Log}, for code that takes the plugin logging interface:
 * every call is forwarded to the wrapped logger.
 */
public final class LegacyLoggingAdaptor extends Log
{
    /**
     * Wraps a logger.
     *
     * @param log the logger
     */
    public LegacyLoggingAdaptor(final Log log)
    {
        // The logger goes to the superclass constructor; this class adds nothing of its own.
        super(log);
    }
}
