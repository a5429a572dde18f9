package oracle.dbtools.common.util;

import java.util.logging.Level;

import javax.inject.Inject;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The older static style of log: {@code Log.get(SomeClass.class)} gives a log that writes through
 * the fallback JDK sink. Injected, it forwards to the scope's {@code Log}; it provides only this
 * type, so it never stands in for the scope's own log.
 */
@Provides(Log.class)
public class Log implements oracle.dbtools.plugin.api.logging.Log
{
    /**
     * The injected form wraps the scope's log; every method forwards to it.
     */
    @Inject
    public Log(final oracle.dbtools.plugin.api.logging.Log log)
    {
        this.log = log;
    }

    /**
     * The log for the class; all classes share the fallback log.
     */
    public static Log get(final Class<?> type)
    {
        // The type is ignored; every class gets the same shared fallback log.
        return FALLBACK;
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
        // Forwarded so callers can skip building messages the wrapped log would drop.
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

    private final oracle.dbtools.plugin.api.logging.Log log;

    /**
     * Built once when the class loads, over FallbackLog.log().
     */
    private static final Log FALLBACK = new Log(FallbackLog.log());
}
