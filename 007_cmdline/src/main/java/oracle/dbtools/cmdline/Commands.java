/*
 * Turns a command line into one run of a command provider class, found through dependency
 * injection. The first word picks a provider by the name in its @Command annotation. The remaining
 * words are parsed into a name-to-value map according to that annotation, and the map is passed to
 * a fresh instance of the provider. The static main first builds the application context: it
 * chooses a recorded or interactive console, locates configuration from the WAR location, context
 * path and system properties, and binds the system streams and WAR path as injectable services. It
 * then acquires Commands from that context. The install, setup, uninstall, validate and schema
 * commands also receive other command classes in their parameter map.
 */
package oracle.dbtools.cmdline;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.cmdline.CommandException.Reason;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandConsoleRecording;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationNotSpecifiedException;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Entry-point for the command-line commands.
 */
@Provides
public class Commands {

    /**
     * Help text and error messages go to the injected stdout Appendable; the factory creates a new
     * command instance for every execution.
     */
    @Inject
    Commands(Log log, @Named("stdout") Appendable console, Dependencies dependencies, Factory factory) {
        this.log = log;
        this.dependencies = dependencies;
        this.console = console;
        this.factory = factory;
    }

    /**
     * Execution main method
     *
     * @param originalArgs command-line arguments, the first one naming the command
     * @return the exit status
     * @throws Exception
     */
    public int main(String[] originalArgs) throws Exception {
        // Every provider is expected to carry @Command, because metadata() throws
        // IllegalArgumentException for a class without it.
        Iterable<Class<?>> commands = this.dependencies.providers(CommandProvider.class);
        // These names are always resolved: help for error output, plus the classes handed to
        // install and setup. The install command itself is only resolved when it is the requested
        // command.
        Set<String> requiredCmds = new HashSet<String>(9);
        String cmdName = "help";
        requiredCmds.add("help");
        requiredCmds.add("default-cmd");
        requiredCmds.add("configdir");
        requiredCmds.add("standalone");
        requiredCmds.add("setup");
        requiredCmds.add("migrate");
        requiredCmds.add("installer");
        requiredCmds.add("migrateV2");
        requiredCmds.add("verify-schema");
        requiredCmds.add("version");
        String[] args = originalArgs;
        // Examples: no words selects install; a lone "--help" selects help and leaves args as
        // ["--help"]; ["setup", "--x"] selects setup with args ["--x"].
        if (0 == originalArgs.length) {
            cmdName = "install";
        } else if (1 == originalArgs.length && "--help".equals(originalArgs[0])) {
            cmdName = "help";
        } else {
            cmdName = originalArgs[0];
            args = Arrays.copyOfRange(originalArgs, 1, originalArgs.length);
        }
        // ensure the requested command is loaded
        requiredCmds.add(cmdName);
        Maps.Builder<String, Class<?>> builder = Maps.builder();
        // The loop stops as soon as every required name has been found. Because a name is removed
        // from the set once matched, a later provider with the same name is skipped and the first
        // one wins.
        command_provider:
        for (Class<?> command : commands) {
            Command metadata = metadata(command);
            String name = metadata.name();
            if (requiredCmds.contains(name)) {
                builder.add(name, command);
                requiredCmds.remove(name);
            }
            if (requiredCmds.isEmpty()) break command_provider;
        }
        // Only required names are in the map, so lookups such as uninstall, validate or schema
        // return null unless that was the requested command. The equality tests below can
        // therefore only match the requested provider.
        Map<String, Class<?>> commandTypes = builder.build();
        Class<?> helpCommand = commandTypes.get("help");
        Class<?> defaultCommand = commandTypes.get("install");
        Class<?> configDirCommand = commandTypes.get("configdir");
        Class<?> standaloneCommand = commandTypes.get("standalone");
        Class<?> setupCommand = commandTypes.get("setup");
        Class<?> migrateCommand = commandTypes.get("migrate");
        Class<?> installerCommand = commandTypes.get("installer");
        Class<?> migrateV2Command = commandTypes.get("migrateV2");
        Class<?> verifySchemaCommand = commandTypes.get("verify-schema");
        Class<?> uninstallCommand = commandTypes.get("uninstall");
        Class<?> validateCommand = commandTypes.get("validate");
        Class<?> versionCommand = commandTypes.get("version");
        Class<?> schemaCommand = commandTypes.get("schema");


        // Reached for an unknown word, such as "foo", when no provider declares that name.
        Class<?> provider = commandTypes.get(cmdName);
        if (null == provider) {
            // failed case
            int status = invalidCommand(cmdName, helpCommand);
            return status;
        }
        Command metadata = null;
        try {
            metadata = metadata(provider);
        } catch (IllegalArgumentException e) {
            return invalidCommand(cmdName, helpCommand);
        }
        try {
            Map<String, Object> arguments = null;
            // Install receives the sibling command classes keyed by name. Arguments are parsed
            // only when words remain, so a bare "install" skips all argument checks and gets just
            // the class map.
            if (defaultCommand == provider) {
                // install command execution
                Maps.Builder<String, Object> requiredCommands = Maps.builder();
                requiredCommands.add("configdir", configDirCommand);
                requiredCommands.add("standalone", standaloneCommand);
                requiredCommands.add("setup", setupCommand);
                requiredCommands.add("installer", installerCommand);
                requiredCommands.add("migrate", migrateCommand);
                requiredCommands.add("migrateV2", migrateV2Command);
                requiredCommands.add("verify-schema", verifySchemaCommand);
                requiredCommands.add("version", versionCommand);
                Maps.Builder<String, Object> requiredValues = Maps.builder();
                // The class map is added as a whole, then any parsed options and arguments follow
                // it in the same parameter map.
                requiredValues.add(requiredCommands.build());
                if (1 <= args.length) {
                    arguments = parameters(metadata, args);
                    requiredValues.add(arguments);
                }
                int status = execute(defaultCommand, requiredValues.build());
                return status;
            }
            //  setup cmd
            else if (setupCommand == provider) {
                Maps.Builder<String, Object> requiredValues = Maps.builder();
                requiredValues.add("installer", installerCommand);
                if (1 <= args.length) {
                    arguments = parameters(metadata, args);
                    requiredValues.add(arguments);
                }
                int status = execute(setupCommand, requiredValues.build());
                return status;
            }
            //  uninstall, validate and schema cmd requires installer
            else if (uninstallCommand == provider || validateCommand == provider || schemaCommand == provider) {
                Maps.Builder<String, Object> requiredValues = Maps.builder();
                requiredValues.add("installer", installerCommand);
                if (1 <= args.length) {
                    arguments = parameters(metadata, args);
                    requiredValues.add(arguments);
                }
                int status = execute(provider, requiredValues.build());
                return status;
            }
            else {
                // other command execution
                arguments = parameters(metadata, args);
                int status = execute(provider, arguments);
                return status;
            }
        }
        catch (CommandException e) {
            // failed case
            int status = render(metadata, helpCommand, e);
            return status;
        }
    }

    private Iterable<Argument> arguments(Command command) {
        return Iterables.iterable(command.arguments());
    }

    /**
     * Only command failures are caught and turned into ERROR. The message is printed to stdout;
     * when it is empty, a stack trace is printed first. Dependency-injection failures are logged
     * at severe level and all others at fine.
     */
    private int execute(Class<?> commandType, Map<String, Object> parameters) throws Exception {
        // The factory call and cast sit outside the try, so a class that cannot be created or is
        // not a CommandProvider propagates to the caller instead of returning ERROR.
        CommandProvider instance = CommandProvider.class.cast(this.factory.newInstance(commandType));
        try {
            instance.execute(parameters);
            return SUCCESS;
        }
        catch (Exception e) {
            if (e instanceof DependencyInjectionException) {
                this.log.severe(e);
            } else {
                this.log.fine(e);
            }
            this.console.append("\n");
            String msg = e.getLocalizedMessage();
            if (NullOrEmpty.nullOrEmpty(msg)) {
                Throwables.stackTrace(this.console, e);
            }
            this.console.append(msg);
            this.console.append("\n");

            return ERROR;
        }
    }

    /**
     * Shows general help first, then the invalid-command message, and returns ERROR.
     */
    private int invalidCommand(String cmdName, Class<?> help) throws Exception {
        // An empty parameter map makes help print its general listing rather than help for one
        // command.
        Maps.Builder<String, Object> builder = Maps.builder();
        execute(help, builder.build());
        this.console.append(CommandMessages.format("INVALIDCOMMAND", cmdName));
        this.console.append("\n\n");
        return ERROR;
    }

    private boolean isArray(Argument arg) { return arg.type().isArray(); }

    private Command metadata(Class<?> command) {
        Command metadata = command.getAnnotation(Command.class);
        if (null == metadata) {
            throw new IllegalArgumentException(command.getName());
        }
        return metadata;
    }

    /**
     * The first two characters are dropped, assuming the caller already checked for "--". For
     * example, "--port" looks up the option named "port". Matching is exact, and null means no
     * option has that name.
     */
    private Option option(Command command, String text) {
        String name = text.substring(2);
        for (Option option : command.options()) {
            if (name.equals(option.name())) return option;
        }
        return null;
    }

    private Map<String, Object> parameters(Command command, String... commandArgs) {
        Maps.Builder<String, Object> values = Maps.builder();
        for (Option option : command.options()) {
            // Flag options default to FALSE, so an absent flag still appears in the map.
            if (false == option.hasArgument()) values.put(option.name(), Boolean.FALSE);
        }
        List<String> arguments = new ArrayList<String>();
        for (int i = 0; i < commandArgs.length; i++) {
            String name, text;
            text = commandArgs[i];
            if (text.startsWith("--")) {
                Option option = option(command, text);
                if (null == option) throw CommandException.reason(command, Reason.UNKNOWN_OPTION, text);
                name = option.name();
                Object value;
                if (option.hasArgument()) {
                    // The next word is taken as the value even if it begins with "--". For
                    // example, ["--port"] with nothing after it fails with MISSING_OPTION_VALUE.
                    i += 1;
                    if (commandArgs.length == i) throw CommandException.reason(command, Reason.MISSING_OPTION_VALUE, text);
                    text = commandArgs[i];
                    if (null == text) throw CommandException.reason(command, Reason.MISSING_OPTION_VALUE, text);
                    value = PrimitiveTypes.valueOf(text, option.type());
                } else value = Boolean.TRUE;
                values.put(name, value);
            }
            else {
                arguments.add(text);
            }
        }
        Iterator<Argument> args = arguments(command).iterator();
        Iterator<String> iter = arguments.iterator();
        while (args.hasNext()) {
            Argument arg = args.next();
            // An array argument absorbs every remaining positional word, so it is only allowed as
            // the last declared argument.
            if (isArray(arg)) {
                if (args.hasNext()) throw CommandException.reason(command, Reason.ARRAY_ARGUMENT_NOT_LAST, arg.name());
                List<String> elements = new ArrayList<String>();
                String text;
                while (iter.hasNext()) {
                    text = iter.next();
                    elements.add(text);
                }
                // The array is created with the declared component type, and the raw strings are
                // stored without conversion; zero leftover words give an empty array.
                Object[] value = (Object[])Array.newInstance(arg.type().getComponentType(), elements.size());
                for (int i = 0; i < value.length; i++) value[i] = elements.get(i);
                values.put(arg.name(), value);
            }
            else if (false == iter.hasNext()) {
                if (false == COMMANDS_NOT_REQUIRING_ARGS.contains(command.name())) {
                    throw CommandException.reason(command, Reason.MISSING_ARGUMENT_VALUE, arg.name());
                }
            } else {
                // Positional words beyond the declared arguments are never consumed and do not
                // appear in the result.
                String text = iter.next();
                Object value = PrimitiveTypes.valueOf(text, arg.type());
                values.put(arg.name(), value);
            }
        }
        return values.build();
    }

    /**
     * Passing "command" set to [name] makes help describe the failing command. The reason is then
     * formatted with the offending option or argument name.
     */
    private int render(Command cmd, Class<?> help, CommandException e) throws Exception {
        Maps.Builder<String, Object> builder = Maps.builder();
        builder.add("command", new String[]{cmd.name()});
        execute(help, builder.build());
        String parameterName = e.parameterName();
        this.console.append(e.reason().format(parameterName));
        this.console.append("\n\n");
        return ERROR;
    }

    /**
     * The context is closed in the finally block whether main returns normally or throws.
     */
    public static void main(URL container, String... args) throws Exception {
        SystemState system = SystemState.using(System.out, System.err, args);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Services.Builder scopeBuilder = ApplicationContext.using(classLoader);
        ApplicationContext appContext = prepareApplicationContext(container, system, scopeBuilder);
        try {
            Commands m = appContext.services().acquire(Commands.class);
            int status = m.main(args);
            // Exits the JVM only on failure, which skips the finally block; success returns
            // normally.
            if (SUCCESS != status) System.exit(status);
        }
        finally {
            appContext.close();
        }
    }

    /**
     * The console is created before the configuration because a missing configuration may require
     * prompting through it. The console, stream and WAR bindings are set on the builder before the
     * ApplicationContext is constructed from it.
     */
    static ApplicationContext prepareApplicationContext(URL container, SystemState system, Services.Builder scopeBuilder) throws URISyntaxException, IOException {
        CommandConsole console = console(system);
        // locate the WAR bundle
        Path war = system.getPath(container.toURI());
        // configuration context - use system initialization parameters to setup the configuration
        ConfigurationContext conf = configurationContext(system, console, war, system.args());
        // the dependency-injection scope used to create the application context
        scopeBuilder.set(SystemState.class, system)
            .set(CommandConsole.class, console)
            .set(Console.class, system.console())
            .set(Appendable.class, system.out(), DependencyConstraints.named("stdout"))
            .set(Appendable.class, system.err(), DependencyConstraints.named("stderr"))
            .ignore(ApplicationLifeCycle.class)
            ;
        // finally, return the application context for use by the caller
        ApplicationContext appContext = new ApplicationContext(conf, addWarDependency(scopeBuilder, war));
        return appContext;
    }

    /**
     * The WAR is always bound as a Path named "war". It is also bound as a File when toFile
     * succeeds; that call throws for paths outside the default file system.
     */
    private static Services.Builder addWarDependency(Services.Builder services, Path war) {
        services.set(Path.class, war, Commands.NAMED_WAR);
        try {
            File file = war.toFile();
            services.set(File.class, file, Commands.NAMED_WAR);
        } catch (Throwable t) {
            // the WAR path may not be backed by a file
        }

        return services;
    }

    /**
     * Examples: no words gives true; ["setup", "--schemaOnly"] gives false; ["version"] gives
     * false; ["standalone"] gives true.
     */
    private static boolean configDirRequired(String[] args) {
        if (NullOrEmpty.nullOrEmpty(args)) return true;
        String command = args[0];
        if (command.equals("setup") && args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                if (args[i].equals("--schemaOnly")) return false;
            }
        }
        return !COMMANDS_NOT_NEEDING_CONFIG_DIR.contains(command);
    }

    private static ConfigurationContext configurationContext(SystemState system, CommandConsole console, Path war, String... args) throws IOException {
        // modify the config dir
        ModifyConfigDir modifyConfigDir = new ModifyConfigDir(new ConsoleLog(system.out(), Level.INFO), war);
        // derive the context path from the name of the WAR file
        // but take account of any --context-path option too
        String contextPath = contextPath(war, args);
        // add the config
        Map<String,String> initParameters = modifyConfigDir.asMap();
        // The configuration environment combines the init parameters from the config-dir settings
        // with the JVM system properties.
        Map<String, String> env = Maps.merge(initParameters, Maps.asMap(system.getProperties()));
        try {
            // requireConfiguration(true) makes an absent configuration surface as
            // ConfigurationNotSpecifiedException instead of producing an empty context.
            ConfigurationContext configurationContext = ConfigurationContext.builder().requireConfiguration(true).using(contextPath, env).build();
            return configurationContext;
        } catch (ConfigurationNotSpecifiedException e) {
            // configuration could not be located, we need to prompt for a configdir and abort
            if (configDirRequired(args)) {
                // The prompt repeats until a non-empty location is entered; the location is then
                // made absolute and stored through modify.
                Path conf = promptForConfigDir(system, console, war, modifyConfigDir);
                String path = conf.toAbsolutePath().toString();
                modifyConfigDir.modify(path);
                // An Error is thrown rather than an IOException, so it bypasses the callers'
                // checked-exception handling and stops startup once the new location has been
                // stored.
                throw new LinkageError();
            }
            // the command does not need a configuration, fall back to conf/ beside the WAR
            Path conf = war.getParent().resolve("conf/").toAbsolutePath();
            // Built without requireConfiguration, this context is returned even though no
            // configuration was found.
            ConfigurationContext none = ConfigurationContext.builder().using(conf).build();
            return none;
        }
    }

    private static CommandConsole console(SystemState system) throws IOException {
        Path recording = recording(system);
        if (null != recording) {
            return CommandConsole.using(CommandConsoleRecording.read(system.secrets(), recording));
        }
        else {
            Console console = system.console();
            if (null == console) {
                // no explicit console available
                return CommandConsole.using(system.secrets(), "");
            } else {
                return CommandConsole.using(system.secrets(), console);
            }
        }
    }

    /**
     * The name without its extension is cut at the first hyphen. For example, "app-1.2.war" has
     * its last dot at 7, giving "app-1.2"; the first hyphen at 3 then gives "app". A name with no
     * dot is returned whole. A WAR path that is not a regular file, such as a directory, uses the
     * product abbreviation instead.
     */
    private static String contextPath(Path war) {
        if (Files.isRegularFile(war)) {
            String name = war.getFileName().toString();
            int lastDot = name.lastIndexOf('.');
            if (-1 == lastDot) return name;
            String fileName = name.substring(0, lastDot);
            int firstHyphen = name.indexOf('-');
            if (-1 == firstHyphen) return fileName;
            return fileName.substring(0, firstHyphen);
        } else {
            return Version.INSTANCE.getProductAbbreviation();
        }
    }

    /**
     * The first "--context-path" option overrides the name derived from the WAR, with every
     * leading slash stripped. For example, "//api/v1" becomes "api/v1".
     */
    private static String contextPath(Path war, String[] args) {
        String contextPath = contextPath(war);
        for (int i = 0; i < args.length; i++) {
            if ("--context-path".equals(args[i])) {
                contextPath = args[i + 1];
                while (contextPath.startsWith("/")) {
                    contextPath = contextPath.substring(1);
                }
                break;
            }
        }
        return contextPath;
    }

    /**
     * The configuration directory's path is built from the console's answer.
     */
    private static Path promptForConfigDir(SystemState system, CommandConsole console, Path war, ModifyConfigDir configDir) throws IOException {
        console.println(CommandMessages.from("PROMPT_NOT_CONFIGURED", Version.INSTANCE.getProductName()));
        CommandPromptValue<String> location = console.get(CONFIG_DIR);
        while (location.get().isEmpty()) {
            location = console.get(CONFIG_DIR);
        }
        return system.getPath(location.get());
    }

    /**
     * Only the first "--automated" that has a following word counts; that word is taken as the
     * recording path. A trailing "--automated" with nothing after it yields null.
     */
    private static Path recording(SystemState system) {
        String[] args = system.args();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (AUTOMATED_INSTALL_OPTION.equals(arg) && i < args.length - 1) {
                String p = args[i + 1];
                Path path = system.getPath(p);
                return path;
            }
        }
        return null;
    }

    /**
     * These first words run without a configuration. "--help" is included because args[0] may be
     * that literal.
     */
    private static final Set<String> COMMANDS_NOT_NEEDING_CONFIG_DIR = Immutables.sets()
        .builder()
        .add(Iterables.iterable("oam-config", "configdir", "help", "--help", "plugin", "static", "uninstall", "version", "schema", "http-wallet"))
        .build();

    /**
     * For these commands, parameters() tolerates positional arguments that have no value.
     */
    private static final Set<String> COMMANDS_NOT_REQUIRING_ARGS = Immutables.sets()
            .builder()
            .add(Iterables.iterable("install", "uninstall"))
            .build();
    /**
     * This prompt is reused until the user gives a non-empty configuration directory.
     */
    private static final CommandPrompt<String> CONFIG_DIR = CommandPrompt.prompt("config.dir", CommandMessages.from("PROMPT_CONFIG_DIR"));
    /**
     * Exit status returned for failed commands and passed to System.exit; SUCCESS is 0.
     */
    private static final int ERROR = 1;
    private final Log log;
    private final Dependencies dependencies;
    private final Appendable console;
    private final Factory factory;
    private static final String AUTOMATED_INSTALL_OPTION = "--automated";
    /**
     * This "war" name qualifier is used for both the Path and File bindings of the WAR.
     */
    private static final DependencyConstraints NAMED_WAR = DependencyConstraints.builder().named("war").build();
    private static final int SUCCESS = 0;
}
