/*
 * Sends log records to java.util.logging loggers. When the sink is built, each handler on the
 * "oracle.dbtools" logger gets the shared JDKLogFormatter; level checks then use that logger,
 * while each record is published to the logger named in the record.
 */
package oracle.dbtools.common.di;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.inject.Inject;

import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A {@code LogSink} backed by JDK's {@code java.util.logging} API.
 */
@ApplicationScoped
@Provides(LogSink.class)
public class JDKLogSink implements LogSink
{
    @Inject
    public JDKLogSink()
    {
        // initialize the Logger with our custom Formatter
        Logger root = Logger.getLogger(LogPipe.DEFAULT_LOG_NAME);

        // Only handlers attached directly to this logger at construction are changed; handlers
        // added later or on parent loggers keep their own formatters.
        for (Handler h : root.getHandlers()) {
            try {
                h.setFormatter(ORDS_FORMATTER);
            }
            catch (Throwable t) {
                //Handlers may refuse a custom Formatter; log and keep the remaining handlers configured.
                root.log(Level.FINEST, "Ignored error while attempting to configure ORDS Logging Formatter for: " + h.getClass(), t);
            }
        }
        logger = root;
    }

    @Override
    public boolean isLoggable(Level level)
    {
        return logger.isLoggable(level);
    }

    @Override
    public void log(LogRecord logRecord)
    {
        String logName = logRecord.getLoggerName();

        // Logger.getLogger throws NullPointerException for a null name, so records need a logger
        // name; LogPipe sets it to "oracle.dbtools".
        Logger logger = Logger.getLogger(logName);

        logger.log(logRecord);
    }

    private final Logger logger;

    private static final Formatter ORDS_FORMATTER = new JDKLogFormatter();

}
