package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question asked on the {@link CommandConsole}: its name (the key of its answer in a
 * recording), its text, the type of the answer and the default answer, if any. An answer of type
 * {@code char[]} is a secret: it is read without echo and recorded encrypted.
 *
 * @param <T> the type of the answer
 */
public final class CommandPrompt<T>
{
    private final T defaultValue;
    private final String name;
    private final Translatable text;
    private final Class<T> type;

    private CommandPrompt(String name, Translatable text, Class<T> type, T defaultValue)
    {
        this.name = Objects.requireNonNull(name, "name");
        this.text = Objects.requireNonNull(text, "text");
        this.type = Objects.requireNonNull(type, "type");
        // A null default makes the answer required.
        this.defaultValue = defaultValue;
    }

    /**
     * @return the answer taken when none is given, or null when an answer is required
     */
    public T defaultValue()
    {
        return defaultValue;
    }

    /**
     * @return true if the answer is a secret
     */
    public boolean isSecret()
    {
        // Secrecy comes only from the type: any char[] prompt is read without echo and recorded
        // encrypted.
        return char[].class.equals(type);
    }

    /**
     * @return the name of the prompt, the key of its answer in a recording
     */
    public String name()
    {
        return name;
    }

    /**
     * @return the text of the question
     */
    public Translatable text()
    {
        return text;
    }

    @Override
    public String toString()
    {
        // Only name and type are shown, so neither the text nor a default appears.
        return "CommandPrompt [name=" + name + ", type=" + type.getSimpleName() + "]";
    }

    /**
     * @return the type of the answer
     */
    public Class<T> type()
    {
        return type;
    }

    /**
     * Shows the question on the console.
     *
     * @param console the console to ask on
     * @return the same console, from which the answer is then read
     * @throws IOException if the console cannot be written
     */
    CommandConsole prompt(CommandConsole console) throws IOException
    {
        // Returns whatever console.prompt returns.
        return console.prompt(text, type, defaultValue);
    }

    /**
     * @param name the name of the prompt
     * @param text the question
     * @return a prompt for a text answer with no default
     */
    public static CommandPrompt<String> prompt(String name, Translatable text)
    {
        // No default, so an empty answer reaches valueOf as "", and ended input fails with
        // EOFException.
        return new CommandPrompt<String>(name, text, String.class, null);
    }
}
