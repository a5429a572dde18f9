package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions.
 */
public final class Throwables
{
    private Throwables()
    {
    }

    /**
     * The stack trace of the throwable, with its causes, as text.
     */
    public static String stackTrace(final Throwable t)
    {
        final StringWriter text = new StringWriter();
        // Closing the PrintWriter flushes it into the StringWriter before the text is read. A null
        // throwable throws NullPointerException.
        try (PrintWriter out = new PrintWriter(text))
        {
            t.printStackTrace(out);
        }
        return text.toString();
    }

    /**
     * Appends the stack trace of the throwable, with its causes.
     */
    public static void stackTrace(final Appendable out, final Throwable t) throws IOException
    {
        out.append(stackTrace(t));
    }
}
