package oracle.dbtools.cmdline.io;

import java.io.IOException;

/**
 * Console output written to an {@link Appendable}.
 */
public class CommandConsoleWriter implements CommandConsoleOutput {
    /**
     * The actual destination receiving output.
     */
    private final Appendable target;

    /**
     * Hidden constructor.
     * 
     * @param target
     *            the actual destination receiving output
     */
    private CommandConsoleWriter(Appendable target) {
        this.target = target;
    }

    // Resource management: begin

    @Override
    public void close() throws IOException {
        // Only an AutoCloseable target is closed. For any other Appendable, such as a
        // StringBuilder, close does nothing.
        if (target instanceof AutoCloseable) {
            try {
                ((AutoCloseable) target).close();
            } catch (IOException e) {
                // IOException and unchecked exceptions pass through unchanged.
                throw e;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Other checked exceptions are wrapped so close keeps its IOException signature.
                throw new IOException(e);
            }
        }
    }

    // Resource management: end

    // Output: begin

    @Override
    public CommandConsoleOutput print(String text) throws IOException {
        target.append(text);
        return this;
    }

    /**
     * Wraps the given Appendable directly, so text appended here goes straight into it.
     */
    public static CommandConsoleWriter from(Appendable output) {
        return new CommandConsoleWriter(output);
    }

    // Output: end
}
