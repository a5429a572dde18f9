package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.cmdline.annotations.Command;

/**
 * The arguments given to a command do not match what the command declares.
 */
public class CommandException extends RuntimeException
{
    private static final long serialVersionUID = 4502467725830745327L;

    private final String parameterName;
    private final Reason reason;

    /**
     * The message is built from the reason before the fields are set.
     */
    private CommandException(Reason reason, String parameterName)
    {
        super(reason.format(parameterName));
        this.reason = reason;
        this.parameterName = parameterName;
    }

    /**
     * @return the option or argument at fault, as given or declared
     */
    public String parameterName()
    {
        return parameterName;
    }

    /**
     * @return what is wrong
     */
    public Reason reason()
    {
        return reason;
    }

    /**
     * @param command the command whose arguments are wrong; the caller holds it, so it is not kept
     * @param reason what is wrong
     * @param parameterName the option or argument at fault
     * @return the exception
     */
    public static CommandException reason(Command command, Reason reason, String parameterName)
    {
        // The command is not needed to build the message and is not stored.
        return new CommandException(reason, parameterName);
    }

    /**
     * What can be wrong with the arguments of a command. Each reason has a message of the same
     * name in {@link CommandMessages}.
     */
    public enum Reason
    {
        /**
         * A {@code --name} that the command does not declare.
         */
        UNKNOWN_OPTION,
        /**
         * An option that takes a value is the last word.
         */
        MISSING_OPTION_VALUE,
        /**
         * The command declares an array argument that is not its last argument.
         */
        ARRAY_ARGUMENT_NOT_LAST,
        /**
         * A required positional argument is missing.
         */
        MISSING_ARGUMENT_VALUE;

        /**
         * @param parameterName the option or argument at fault
         * @return the message explaining the reason
         */
        public String format(String parameterName)
        {
            // The constant's name is the bundle key. Renaming a constant without renaming its key
            // gives the fallback text "!NAME!" instead of a message.
            return CommandMessages.format(name(), parameterName);
        }
    }
}
