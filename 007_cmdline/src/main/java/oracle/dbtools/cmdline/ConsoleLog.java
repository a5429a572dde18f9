package oracle.dbtools.cmdline;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import oracle.dbtools.common.di.LogPipe;
import oracle.dbtools.common.logging.LogSink;

/**
 * A log that prints its messages, one a line, to the console, for use before the services of the
 * command line exist. Messages below the given level are dropped; warnings and errors are prefixed
 * with their level.
 */
class ConsoleLog extends LogPipe
{
    /**
     * @param out where messages are printed
     * @param level the lowest level printed
     */
    ConsoleLog(PrintWriter out, Level level)
    {
        super(new ConsoleSink(out, level));
    }

    /**
     * Prints log records to a writer.
     */
    private static final class ConsoleSink implements LogSink
    {
        private final SimpleFormatter formatter = new SimpleFormatter();
        private final Level level;
        private final PrintWriter out;

        ConsoleSink(PrintWriter out, Level level)
        {
            this.out = out;
            this.level = level;
        }

        @Override
        public boolean isLoggable(Level level)
        {
            // Level.OFF has the highest int value, so without the OFF check a record logged at OFF
            // would pass. With this check, a sink set to OFF prints nothing.
            return level.intValue() >= this.level.intValue() && this.level != Level.OFF;
        }

        @Override
        public void log(LogRecord logRecord)
        {
            // The check is repeated here because records can arrive without the log having asked
            // isLoggable first.
            if (!isLoggable(logRecord.getLevel()))
            {
                return;
            }
            // formatMessage fills the message's parameters and localizes it, but adds no time or
            // source line.
            String text = formatter.formatMessage(logRecord);
            Throwable thrown = logRecord.getThrown();
            // A record with only a throwable still prints something: the throwable's own text.
            if ((text == null || text.isEmpty()) && thrown != null)
            {
                text = thrown.toString();
            }
            // Levels from WARNING up, including SEVERE, get a prefix in the level's localized
            // name, for example "WARNING: text".
            if (logRecord.getLevel().intValue() >= Level.WARNING.intValue())
            {
                text = logRecord.getLevel().getLocalizedName() + ": " + text;
            }
            out.println(text);
            // Flushing after each line keeps console output in order with other writers.
            out.flush();
        }
    }
}
