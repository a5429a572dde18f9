package oracle.dbtools.cmdline.io;

import java.io.IOException;

import oracle.dbtools.common.util.Console;

/**
 * Adapts "traditional" interactive console input and output to dbtool's
 * version.
 */
public class CommandConsoleAdaptor extends CommandConsoleInput implements CommandConsoleOutput {
    /**
     * The connector to the "traditional" command line prompting facility.
     */
    private final Console target;

    /**
     * Creates a new instance.
     *
     * @param values the instance to use
     * @param target the console prompting
     */
    CommandConsoleAdaptor(Values values, Console target) {
        // Values are held by the input superclass and drive conversion and encryption of what is
        // read.
        super(values);
        this.target = target;
    }

    /**
     * Returns a new adaptor over the same Console, with different Values. This instance is
     * unchanged.
     */
    CommandConsoleAdaptor using(Values values) {
        return new CommandConsoleAdaptor(values, target);
    }

    // Resource management: begin

    @Override
    public void close() throws IOException {
    }

    // Resource management: end

    @Override
    public boolean isInteractive() {
        // Always reports interactive, whatever the Console is attached to.
        return true;
    }

    @Override
    public CommandConsoleAdaptor print(String text) throws IOException {
        target.format("%s", text);
        return this;
    }

    @Override
    public String read() throws IOException {
        // The prompt text was already printed through print, so an empty prompt is passed here.
        return target.readLine("");
    }

    @Override
    public char[] readPassword() throws IOException {
        // Same as read: the prompt is already on screen, so the prompt passed here is empty.
        return target.readPassword("");
    }
}
