package oracle.dbtools.common.logging;

import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Presents a class logger obtained from {@code oracle.dbtools.common.util.Log.get(...)} as a
 * {@link Log}, for code that takes the plugin logging interface.
 */
public final class LegacyLoggingAdaptor implements Log
{
    /**
     * Wraps a logger.
     *
     * @param log the logger
     */
    public LegacyLoggingAdaptor(final oracle.dbtools.common.util.Log log)
    {
        this.log = log;
    }

    @Override
    public void fine(final String msg)
    {
        log.fine(msg);
    }

    @Override
    public void fine(final Throwable t)
    {
        log.fine(t);
    }

    @Override
    public void finer(final String msg)
    {
        log.finer(msg);
    }

    @Override
    public void finer(final Throwable t)
    {
        log.finer(t);
    }

    @Override
    public void finest(final String msg)
    {
        log.finest(msg);
    }

    @Override
    public void finest(final Throwable t)
    {
        log.finest(t);
    }

    @Override
    public void info(final String msg)
    {
        log.info(msg);
    }

    @Override
    public void info(final Throwable t)
    {
        log.info(t);
    }

    @Override
    public boolean isLoggable(final Level level)
    {
        return log.isLoggable(level);
    }

    @Override
    public void severe(final String msg)
    {
        log.severe(msg);
    }

    @Override
    public void severe(final Throwable t)
    {
        log.severe(t);
    }

    @Override
    public void warning(final String msg)
    {
        log.warning(msg);
    }

    @Override
    public void warning(final Throwable t)
    {
        log.warning(t);
    }

    private final oracle.dbtools.common.util.Log log;
}
