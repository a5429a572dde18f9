/*
 * Prints help text for the declared commands to an injected output. execute collects the Command
 * annotation of every command provider into a sorted map. It then prints either an overview table
 * of names and descriptions or, for each requested name, that command's usage line, arguments and
 * options. Text comes from CommandMessages keys and from each annotation's TranslatableText, and
 * table aligns the two-column rows. When the output supports flushing, it is flushed at the end.
 */
package oracle.dbtools.cmdline;

import java.io.Flushable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Command that lists the commands with their descriptions or, given command names, shows the
 * usage, arguments and options of each. {@link Commands} also runs it when a command is unknown or
 * its arguments are wrong, before printing the reason.
 */
@Provides
@Command(
        name = "help",
        description = @TranslatableText(type = CommandMessages.class, id = "HELP_DESCRIPTION"),
        arguments = @Argument(
                name = "command",
                type = String[].class,
                description = @TranslatableText(type = CommandMessages.class, id = "HELP_ARGUMENT_DESCRIPTION")),
        options = @Option(name = "help"))
public class Help implements CommandProvider
{
    private static final String INDENT = "  ";
    // Lines end in a bare line feed, whatever the platform's separator is.
    private static final String NEWLINE = "\n";

    private final Dependencies dependencies;
    private final Appendable out;
    private final Path war;

    @Inject
    Help(@Named("stdout") Appendable out, Dependencies dependencies, @Named("war") Path war)
    {
        this.out = out;
        this.dependencies = dependencies;
        this.war = war;
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception
    {
        Map<String, Command> commands = commands();
        // The command argument is declared as String[], so its value is cast to that; null or an
        // empty array selects the overview.
        String[] names = (String[]) values.get("command");
        if (NullOrEmpty.nullOrEmpty(names))
        {
            overview(commands);
        }
        else
        {
            for (String name : names)
            {
                Command command = commands.get(name);
                // An unknown name prints the INVALIDCOMMAND message and the whole overview, then
                // the loop goes on, so two unknown names print the overview twice.
                if (command == null)
                {
                    out.append(CommandMessages.format("INVALIDCOMMAND", name)).append(NEWLINE).append(NEWLINE);
                    overview(commands);
                }
                else
                {
                    describe(command);
                }
            }
        }
        // Flushing happens only when the output also implements Flushable; a plain Appendable is
        // left as it is.
        if (out instanceof Flushable)
        {
            ((Flushable) out).flush();
        }
    }

    /**
     * The declared commands by name, sorted; when two providers declare the same name the first
     * one is kept, as {@link Commands} does.
     */
    private Map<String, Command> commands()
    {
        // TreeMap orders names by String comparison, so upper case sorts before lower case.
        Map<String, Command> commands = new TreeMap<String, Command>();
        for (Class<?> provider : dependencies.providers(CommandProvider.class))
        {
            Command command = provider.getAnnotation(Command.class);
            if (command != null && !commands.containsKey(command.name()))
            {
                commands.put(command.name(), command);
            }
        }
        return commands;
    }

    private void describe(Command command) throws IOException
    {
        StringBuilder usage = new StringBuilder(command.name());
        // Any declared option adds one options placeholder ahead of the arguments, so for this
        // command the usage reads help, then the placeholder, then <command>....
        if (command.options().length > 0)
        {
            usage.append(' ').append(CommandMessages.format("HELP_OPTIONS_PLACEHOLDER"));
        }
        for (Argument argument : command.arguments())
        {
            usage.append(' ').append(argument(argument));
        }
        // HELP_USAGE receives the start command as its first value and the built usage as its
        // second.
        out.append(CommandMessages.format("HELP_USAGE", program(), usage)).append(NEWLINE).append(NEWLINE);
        out.append(INDENT).append(text(command.description())).append(NEWLINE);
        if (command.arguments().length > 0)
        {
            List<String[]> rows = new ArrayList<String[]>();
            for (Argument argument : command.arguments())
            {
                rows.add(new String[] { argument(argument), text(argument.description()) });
            }
            out.append(NEWLINE).append(CommandMessages.format("HELP_ARGUMENTS")).append(NEWLINE);
            table(rows);
        }
        if (command.options().length > 0)
        {
            List<String[]> rows = new ArrayList<String[]>();
            for (Option option : command.options())
            {
                // An option that takes a value shows its type's simple name, for example --name
                // <int> for an int option; the empty second cell keeps the row unpadded.
                String name = "--" + option.name();
                if (option.hasArgument())
                {
                    name = name + " <" + option.type().getSimpleName() + ">";
                }
                rows.add(new String[] { name, "" });
            }
            out.append(NEWLINE).append(CommandMessages.format("HELP_OPTIONS")).append(NEWLINE);
            table(rows);
        }
        out.append(NEWLINE);
    }

    private void overview(Map<String, Command> commands) throws IOException
    {
        out.append(CommandMessages.format("HELP_USAGE", program(), CommandMessages.format("HELP_COMMAND_PLACEHOLDER")));
        out.append(NEWLINE).append(NEWLINE);
        out.append(CommandMessages.format("HELP_COMMANDS")).append(NEWLINE);
        List<String[]> rows = new ArrayList<String[]>();
        for (Command command : commands.values())
        {
            rows.add(new String[] { command.name(), text(command.description()) });
        }
        table(rows);
        out.append(NEWLINE).append(CommandMessages.format("HELP_MORE", program())).append(NEWLINE).append(NEWLINE);
    }

    /**
     * @return how the program is started, for example {@code java -jar app.war}
     */
    private String program()
    {
        // The war path may be null, and getFileName returns null for a root path; both fall back
        // to the <war> placeholder.
        Path name = war == null ? null : war.getFileName();
        return "java -jar " + (name == null ? "<war>" : name.toString());
    }

    /**
     * Prints rows of two columns, the first padded to the width of the widest.
     */
    private void table(List<String[]> rows) throws IOException
    {
        // The first column's width is the longest first cell; with rows help and install it is 7,
        // so help gets five spaces and install two before the description.
        int width = 0;
        for (String[] row : rows)
        {
            width = Math.max(width, row[0].length());
        }
        for (String[] row : rows)
        {
            StringBuilder line = new StringBuilder(INDENT).append(row[0]);
            // A row whose second cell is empty is printed without padding, leaving no trailing
            // spaces.
            if (!row[1].isEmpty())
            {
                for (int i = row[0].length(); i < width + 2; i++)
                {
                    line.append(' ');
                }
                line.append(row[1]);
            }
            out.append(line).append(NEWLINE);
        }
    }

    private static String argument(Argument argument)
    {
        // Array-typed arguments, like this command's own, end in an ellipsis: <command>....
        return "<" + argument.name() + ">" + (argument.type().isArray() ? "..." : "");
    }

    private static String text(TranslatableText text)
    {
        // The default text passed here is empty, whereas CommandMessages.format passes the key
        // between exclamation marks.
        return new TranslatableMessage(text.type(), text.id(), "", (Object[]) text.arguments()).toString();
    }
}
