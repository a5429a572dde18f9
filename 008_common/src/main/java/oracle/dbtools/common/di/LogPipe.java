/*
 * Implements the plugin Log interface by turning each call into a JDK LogRecord at a fixed level
 * and passing it to a LogSink. Each record gets the "oracle.dbtools" logger name and empty source
 * class and method names. It then goes through the filter hook and is handed to the sink, while
 * level checks go straight to the sink. When no sink is injected, a new JDKLogSink is used
 * instead.
 */
package oracle.dbtools.common.di;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.inject.Inject;

import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Publishes output to a {@code LogSink}, if present in the scope.
 */
@Provides
public class LogPipe implements Log
{
    @Inject
    public LogPipe(@Optional LogSink sink)
    {
        // Because the sink parameter is optional, a scope with no LogSink provider still gets
        // working logging through java.util.logging.
        this.sink = (sink == null) ? new JDKLogSink() : sink;
    }

    @Override
    public void fine(String msg)
    {
        log(FINE, msg);
    }

    @Override
    public void fine(Throwable t)
    {
        log(FINE, t);
    }

    public void finer(String msg)
    {
        log(FINER, msg);
    }

    public void finer(Throwable t)
    {
        log(FINER, t);
    }

    @Override
    public void finest(String msg)
    {
        log(FINEST, msg);
    }

    @Override
    public void finest(Throwable t)
    {
        log(FINEST, t);
    }

    @Override
    public void info(String msg)
    {
        log(INFO, msg);
    }

    public void info(Throwable t)
    {
        log(INFO, t);
    }

    @Override
    public boolean isLoggable(Level level)
    {
        return sink.isLoggable(level);
    }

    @Override
    public void severe(String msg)
    {
        log(SEVERE, msg);
    }

    @Override
    public void severe(Throwable t)
    {
        log(SEVERE, t);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("LogPipe [sink=");
        builder.append(sink);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void warning(String msg)
    {
        log(WARNING, msg);
    }

    @Override
    public void warning(Throwable t)
    {
        log(WARNING, t);
    }

    protected LogRecord filter(LogRecord logRecord)
    {
        // Hook for subclasses to alter or replace a record before publication; the base returns it
        // unchanged, and whatever is returned goes to the sink.
        return logRecord;
    }

    /**
     * Infers no caller information: sets the default logger name and clears the source class and method.
     */
    private void inferCaller(LogRecord lr)
    {
        //erase some of the default behavior of JDK LogRecord
        lr.setLoggerName(DEFAULT_LOG_NAME);
        // Setting the source names explicitly stops LogRecord from later inferring the caller by
        // walking the stack.
        lr.setSourceClassName("");
        lr.setSourceMethodName("");
    }

    private void log(Level level, String msg)
    {
        LogRecord lr = logRecord(level, msg);
        LogRecord filtered = filter(lr);
        sink.log(filtered);
    }

    private void log(Level level, Throwable t)
    {
        // The message is the throwable's own message, or empty for a null throwable, and the
        // throwable itself is attached as the record's thrown value.
        LogRecord lr = logRecord(level, "");
        lr.setMessage(t == null ? "" : t.getMessage());
        lr.setThrown(t);
        LogRecord filtered = filter(lr);
        sink.log(filtered);
    }

    private LogRecord logRecord(Level level, String msg)
    {
        LogRecord lr = new LogRecord(level, msg);

        inferCaller(lr);

        return lr;
    }

    private final LogSink sink;

    public static final String DEFAULT_LOG_NAME = "oracle.dbtools";
}
