package oracle.dbtools.plugin.api.cmdline;

import java.util.Map;

/**
 * A command of the command line. The implementing class is annotated with
 * {@link oracle.dbtools.plugin.api.cmdline.annotations.Command}, which names the command and
 * declares its arguments and options, and is registered as a provider.
 */
public interface CommandProvider
{
    /**
     * Runs the command.
     *
     * @param values the values of the arguments and options given, by name: a boolean option is a
     *            {@link Boolean}, an array argument an array of its component type
     * @throws Exception if the command fails; its message is shown to the user
     */
    void execute(Map<String, Object> values) throws Exception;
}
