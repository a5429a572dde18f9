package oracle.dbtools.common.util;

/**
 * The operator's text console. {@link #instance()} gives the console of the process, when it has
 * one; subclasses may supply another (e.g. for tests).
 */
public abstract class Console
{
    protected Console()
    {
    }

    /**
     * The console of the process, or null when the process has none (e.g. its input or output is
     * redirected).
     */
    public static Console instance()
    {
        final java.io.Console system = System.console();
        // System.console() is null when the JVM has no interactive console, so callers must check
        // for null.
        return system == null ? null : new SystemConsole(system);
    }

    /**
     * Writes the text as it is.
     */
    public abstract void format(String text);

    /**
     * Writes the arguments formatted by the {@link java.util.Formatter} format.
     */
    public abstract void format(String fmt, Object... args);

    /**
     * Writes the arguments formatted by the {@link java.util.Formatter} format.
     */
    public abstract void printf(String fmt, Object... args);

    /**
     * Shows the prompt, as it is, and reads a line; null at the end of input.
     */
    public abstract String readLine(String prompt);

    /**
     * Shows the formatted prompt and reads a line; null at the end of input.
     */
    public String readLine(final String fmt, final Object... args)
    {
        // Without arguments the prompt is used as it is, so a '%' in it is not read as a format
        // specifier.
        return readLine(args == null || args.length == 0 ? fmt : String.format(fmt, args));
    }

    /**
     * Shows the prompt, as it is, and reads a line without echoing it; null at the end of input.
     */
    public abstract char[] readPassword(String prompt);

    /**
     * The console of the process.
     */
    private static final class SystemConsole extends Console
    {
        private SystemConsole(final java.io.Console console)
        {
            this.console = console;
        }

        @Override
        public void format(final String text)
        {
            // Printed, not formatted, so a '%' in the text shows as it is.
            console.writer().print(text);
            // Flushed so a prompt appears before the input is read.
            console.flush();
        }

        @Override
        public void format(final String fmt, final Object... args)
        {
            console.format(fmt, args);
        }

        @Override
        public void printf(final String fmt, final Object... args)
        {
            console.printf(fmt, args);
        }

        @Override
        public String readLine(final String prompt)
        {
            // The prompt goes through format(String) and not console.readLine(fmt), so it is never
            // parsed as a format.
            format(prompt);
            return console.readLine();
        }

        @Override
        public char[] readPassword(final String prompt)
        {
            format(prompt);
            // Returned as char[] so the caller can clear it after use.
            return console.readPassword();
        }

        private final java.io.Console console;
    }
}
