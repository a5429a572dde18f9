package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.common.di.LogPipe;

/**
 * Creates log records as {@code LogPipe} does: under the default logger name and without
 * caller information.
 */
public class LogRecords
{
    public LogRecords()
    {
        this(LogPipe.DEFAULT_LOG_NAME);
    }

    public LogRecords(final String loggerName)
    {
        this.loggerName = loggerName;
    }

    public LogRecord log(final Level level, final String msg)
    {
        final LogRecord lr = new LogRecord(level, msg);
        lr.setLoggerName(loggerName);
        // Setting the source names, even to empty strings, stops the JDK record from working out
        // the caller from the stack.
        lr.setSourceClassName("");
        lr.setSourceMethodName("");
        return lr;
    }

    private final String loggerName;
}
