package oracle.dbtools.cmdline.io;

/**
 * The answer to a {@link CommandPrompt}.
 *
 * @param <T> the type of the answer
 */
public final class CommandPromptValue<T>
{
    private final CommandPrompt<T> prompt;
    private final T value;

    CommandPromptValue(CommandPrompt<T> prompt, T value)
    {
        this.prompt = prompt;
        this.value = value;
    }

    /**
     * @return the answer
     */
    public T get()
    {
        return value;
    }

    /**
     * @return the prompt answered
     */
    public CommandPrompt<T> prompt()
    {
        return prompt;
    }

    @Override
    public String toString()
    {
        // A secret always shows as six stars, so neither its content nor its length appears.
        return prompt.name() + (prompt.isSecret() ? "=******" : "=" + value);
    }
}
