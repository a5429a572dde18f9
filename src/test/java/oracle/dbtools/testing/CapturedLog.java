package oracle.dbtools.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what the program logs (through the {@code oracle.dbtools} logger) while it is open, down
 * to the given level, e.g. {@code try (CapturedLog log = CapturedLog.open(Level.FINE)) {...}}.
 */
public final class CapturedLog extends Handler implements AutoCloseable
{
    private CapturedLog(Level level)
    {
        // The old level is kept so that close can restore it, including null for a level that was
        // inherited.
        this.previous = LOGGER.getLevel();
        setLevel(level);
        // The logger's level is only ever lowered here, never raised. Opening at SEVERE therefore
        // leaves a finer level in place.
        if (!LOGGER.isLoggable(level))
        {
            LOGGER.setLevel(level);
        }
        LOGGER.addHandler(this);
    }

    public static CapturedLog open(Level level)
    {
        return new CapturedLog(level);
    }

    /**
     * @return the records logged so far
     */
    public synchronized List<LogRecord> records()
    {
        // Returns a copy, so callers can iterate while records keep arriving.
        return new ArrayList<>(records);
    }

    /**
     * @return the messages of the records logged so far, each followed by the messages of its
     *         thrown exception and that exception's causes
     */
    public synchronized List<String> messages()
    {
        List<String> messages = new ArrayList<>();
        for (LogRecord record : records)
        {
            StringBuilder text = new StringBuilder(String.valueOf(record.getMessage()));
            // The whole cause chain is walked because SQL errors often arrive wrapped in other
            // exceptions. For example: "failed | java.lang.RuntimeException: x |
            // java.sql.SQLException: ERROR 42X01 ...".
            for (Throwable t = record.getThrown(); t != null; t = t.getCause())
            {
                text.append(" | ").append(t);
            }
            messages.add(text.toString());
        }
        return messages;
    }

    /**
     * @return how many messages contain the text
     */
    public long count(String text)
    {
        return messages().stream().filter(message -> message.contains(text)).count();
    }

    @Override
    public synchronized void publish(LogRecord record)
    {
        // Records finer than this handler's level are dropped, even when the logger lets them
        // through.
        if (isLoggable(record))
        {
            records.add(record);
        }
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
        // The handler is removed before the level is restored, so nothing more is captured after
        // close.
        LOGGER.removeHandler(this);
        LOGGER.setLevel(previous);
    }

    private static final Logger LOGGER = Logger.getLogger("oracle.dbtools");
    private final Level previous;
    private final List<LogRecord> records = new ArrayList<>();
}
