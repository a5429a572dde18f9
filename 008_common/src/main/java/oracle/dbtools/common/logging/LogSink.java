package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The destination of log records.
 */
public interface LogSink
{
    boolean isLoggable(Level level);

    void log(LogRecord logRecord);
}
