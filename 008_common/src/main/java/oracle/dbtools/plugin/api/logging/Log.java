package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

/**
 * A log for diagnostic messages, at the levels of {@code java.util.logging}.
 */
public interface Log
{
    Level FINE = Level.FINE;

    Level FINER = Level.FINER;

    Level FINEST = Level.FINEST;

    Level INFO = Level.INFO;

    Level WARNING = Level.WARNING;

    Level SEVERE = Level.SEVERE;

    /**
     * Each level has a message form and a Throwable form; check isLoggable first to skip building
     * a costly message that would not be written.
     */
    void fine(String msg);

    void fine(Throwable t);

    void finer(String msg);

    void finer(Throwable t);

    void finest(String msg);

    void finest(Throwable t);

    void info(String msg);

    void info(Throwable t);

    /**
     * Whether a message at the level would be written.
     */
    boolean isLoggable(Level level);

    void severe(String msg);

    void severe(Throwable t);

    void warning(String msg);

    void warning(Throwable t);
}
