package oracle.dbtools.cmdline.io;

import java.io.EOFException;
import java.io.IOException;

import oracle.dbtools.cmdline.CommandMessages;

/**
 * A source of answers that reads lines: from the user at a terminal, or from a text.
 * <p>
 * An empty answer takes the prompt's default, if it has one. When the input has ended, a prompt
 * with a default gets it, and any other prompt fails with an {@link EOFException}, so a command
 * never waits for input that cannot come.
 */
public abstract class CommandConsoleInput extends CommandPromptInput
{
    /**
     * @param values converts answers from their text and keeps secrets
     */
    protected CommandConsoleInput(Values values)
    {
        super(values);
    }

    /**
     * @return true if a person types the answers
     */
    public abstract boolean isInteractive();

    /**
     * @return the next line of input, or null at the end of the input
     * @throws IOException if the input cannot be read
     */
    public abstract String read() throws IOException;

    @Override
    public <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException
    {
        T defaultValue = prompt.defaultValue();
        if (prompt.isSecret())
        {
            char[] secret = readPassword();
            // Null means the input has ended. An empty secret takes the default only when there is
            // one; with no default it is returned as an empty array, not a failure.
            if (secret == null || (secret.length == 0 && defaultValue != null))
            {
                return fallback(prompt);
            }
            // isSecret means type() is char[].class, so this cast holds.
            return new CommandPromptValue<T>(prompt, prompt.type().cast(secret));
        }
        String text = read();
        if (text == null)
        {
            return fallback(prompt);
        }
        // Trimmed before the empty check, so a line of only spaces takes the default just as an
        // empty line does.
        text = text.trim();
        if (text.isEmpty() && defaultValue != null)
        {
            return new CommandPromptValue<T>(prompt, defaultValue);
        }
        // With no default, an empty line reaches valueOf as "" rather than failing.
        return new CommandPromptValue<T>(prompt, values().valueOf(prompt.type(), text));
    }

    /**
     * @return the next line of input without echo, or null at the end of the input
     * @throws IOException if the input cannot be read
     */
    public abstract char[] readPassword() throws IOException;

    /**
     * The answer when there is no more input: the default, or a failure.
     */
    static <T> CommandPromptValue<T> fallback(CommandPrompt<T> prompt) throws EOFException
    {
        // A null default marks a required answer, so ended input must fail here rather than leave
        // the command waiting.
        if (prompt.defaultValue() == null)
        {
            throw new EOFException(CommandMessages.format("PROMPT_NO_INPUT", prompt.name()));
        }
        return new CommandPromptValue<T>(prompt, prompt.defaultValue());
    }
}
