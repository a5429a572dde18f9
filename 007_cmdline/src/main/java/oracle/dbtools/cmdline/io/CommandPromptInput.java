package oracle.dbtools.cmdline.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Supplies an input to the console.
 *
 * Subclasses read the value for a prompt from their particular source.
 */
public abstract class CommandPromptInput implements Closeable {
    /**
     * Instance specific service. Values are inter-related to providing the input.
     */
    private final Values values;

    /**
     * Creates a new instance.
     *
     * @param values instance holding context
     */
    protected CommandPromptInput(Values values) {
        // Fixed for the life of the input. Callers read it through values() to interpret the text
        // this input supplies.
        this.values = values;
    }

    /**
     * @return the value read for the supplied prompt
     */
    public abstract <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException;

    /**
     * The object which establishes the context in which the text
     * provided by this input is interpreted.
     *
     * @return context
     */
    public Values values() {
        return values;
    }
}
