/*
 * Runs the command line of a built WAR as separate java processes, checking exit status, merged
 * output and the WAR's web.xml. Before all tests, it builds a jar holding two nested test commands
 * and a providers list naming them. It plugs that jar into one WAR copy with the plugin command
 * and sets a configuration folder on it. Tests needing the extra commands use that copy and the
 * recorded plugging result. The others take a fresh copy each time, so changes to one WAR do not
 * reach another.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * The command line, run as {@code java -jar <war> ...} on a copy of the built WAR (system property
 * {@code war}). The argument errors are shown through two commands of a jar that the {@code plugin}
 * command adds to the WAR.
 */
class CommandLineIT
{
    @BeforeAll
    static void plug() throws Exception
    {
        Path jar = folder.resolve("it-commands.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            // This entry lists the provider class names one per line, so the plugged program can
            // find Echo and Broken.
            out.putNextEntry(new JarEntry("META-INF/oracle.dbtools.plugin.api.di.providers"));
            out.write((Echo.class.getName() + "\n" + Broken.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            // the commands are nested: the outer class comes too
            for (Class<?> type : new Class<?>[] { CommandLineIT.class, Echo.class, Broken.class })
            {
                // Turns a class name into its class file path, e.g.
                // oracle.dbtools.cmdline.CommandLineIT$Echo becomes
                // oracle/dbtools/cmdline/CommandLineIT$Echo.class.
                String name = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // The bytes come from the compiled test classes through the test's own class
                // loader.
                try (InputStream in = type.getClassLoader().getResourceAsStream(name))
                {
                    in.transferTo(out);
                }
            }
        }
        plugged = copy();
        // missing.jar does not exist, so the run must report and skip it. The result is kept for
        // pluginAddsJarsAndSkipsMissingOnes.
        plugging = run(plugged, "plugin", jar.toString(), "missing.jar");
        // commands other than the built-in ones need a configuration folder
        run(plugged, "configdir", folder.resolve("conf").toString());
    }

    @Test
    void configdirShowsAndSetsTheFolderInTheWar() throws Exception
    {
        Path war = copy();
        // A freshly copied WAR has no folder set.
        assertTrue(run(war, "configdir").output.contains("No configuration folder is set"));
        Path conf = folder.resolve("conf");
        Result set = run(war, "configdir", conf.toString());
        assertEquals(0, set.status, set.output);
        // The folder is stored as a param-value inside the web.xml packed in the WAR.
        assertTrue(webXml(war).contains("<param-value>" + conf + "</param-value>"), webXml(war));
        assertTrue(run(war, "configdir").output.contains("The configuration folder is " + conf));
    }

    @Test
    void oamConfigAddsClientCertLogin() throws Exception
    {
        Path war = copy();
        Result result = run(war, "oam-config");
        assertEquals(0, result.status, result.output);
        String webXml = webXml(war);
        // (?s) lets . cross line breaks, and \s* allows any whitespace between the tags.
        assertTrue(webXml.matches("(?s).*<login-config>\\s*<auth-method>CLIENT-CERT</auth-method>\\s*</login-config>.*"), webXml);
    }

    @Test
    void pluginAddsJarsAndSkipsMissingOnes() throws Exception
    {
        assertEquals(0, plugging.status, plugging.output);
        assertTrue(plugging.output.contains("Jar file not found, skipped: missing.jar"), plugging.output);
        try (ZipFile zip = new ZipFile(plugged.toFile()))
        {
            assertNotNull(zip.getEntry("WEB-INF/lib/it-commands.jar"));
            assertNotNull(zip.getEntry("WEB-INF/web.xml"));
        }
        // the added command is found and runs
        Result echo = run(plugged, "it-echo", "world", "--greeting", "hello");
        assertEquals(0, echo.status, echo.output);
        // Echo prints the greeting, a space, then the name.
        assertTrue(echo.output.contains("hello world"), echo.output);
    }

    @Test
    void helpListsCommandsOrDescribesOne() throws Exception
    {
        Result overview = run(copy(), "--help");
        assertEquals(0, overview.status, overview.output);
        for (String command : new String[] { "configdir", "help", "oam-config", "plugin" })
        {
            // Each command starts a line after two spaces and is followed by a space, so a name
            // appearing elsewhere in the text does not match.
            assertTrue(overview.output.contains("\n  " + command + " "), overview.output);
        }
        Result one = run(copy(), "help", "configdir");
        assertEquals(0, one.status, one.output);
        // Help for one command shows its usage line instead of the full command list.
        assertTrue(one.output.contains("configdir <configdir>..."), one.output);
    }

    @Test
    void unknownCommandShowsHelpAndFails() throws Exception
    {
        Result result = run(plugged, "no-such-command");
        // An unknown command exits with status 1 and prints the general help as well as the error.
        assertEquals(1, result.status, result.output);
        assertTrue(result.output.contains("Commands:"), result.output);
        assertTrue(result.output.contains("Unknown command: no-such-command"), result.output);
    }

    @Test
    void automatedAnswersThePromptForTheConfigurationFolder() throws Exception
    {
        Path war = copy();
        Path answers = folder.resolve("answers.properties");
        Path conf = folder.resolve("automated");
        // Backslashes are doubled because the properties format treats a backslash as an escape,
        // which matters for Windows paths.
        Files.writeString(answers, "config.dir=" + conf.toString().replace("\\", "\\\\") + "\n");
        // the command needs a configuration, none is set: the recorded answer is written into the
        // WAR and the run ends, to be started again
        Result result = run(war, "--automated", answers.toString());
        // Only a non-zero status is required; its exact value is not checked.
        assertNotEquals(0, result.status, result.output);
        assertTrue(webXml(war).contains("<param-value>" + conf + "</param-value>"), result.output);
    }

    @Test
    void unknownOptionShowsTheCommandsHelpAndFails() throws Exception
    {
        Result result = run(copy(), "configdir", "--bogus");
        assertEquals(1, result.status, result.output);
        // An unknown option shows the help of the named command, not the general list.
        assertTrue(result.output.contains("configdir <configdir>..."), result.output);
        assertTrue(result.output.contains("Unknown option: --bogus"), result.output);
    }

    @Test
    void optionWithoutItsValueFails() throws Exception
    {
        // --greeting is the last argument, so it has no value.
        Result result = run(plugged, "it-echo", "world", "--greeting");
        assertEquals(1, result.status, result.output);
        assertTrue(result.output.contains("The option --greeting needs a value"), result.output);
    }

    @Test
    void missingArgumentFails() throws Exception
    {
        // The required <name> argument is left out.
        Result result = run(plugged, "it-echo");
        assertEquals(1, result.status, result.output);
        assertTrue(result.output.contains("Missing value for the argument <name>"), result.output);
    }

    @Test
    void arrayArgumentNotLastFails() throws Exception
    {
        // Broken declares its array argument first. That fails before execute is reached.
        Result result = run(plugged, "it-broken", "a", "b");
        assertEquals(1, result.status, result.output);
        assertTrue(result.output.contains("The argument <all> takes all the remaining values"), result.output);
    }

    /**
     * A command for the tests: prints its greeting and name.
     */
    @Provides
    @Command(name = "it-echo", description = @TranslatableText(type = CommandMessages.class, id = "HELP_DESCRIPTION"),
             arguments = @Argument(name = "name", description = @TranslatableText(type = CommandMessages.class, id = "HELP_DESCRIPTION")),
             options = @Option(name = "greeting", hasArgument = true))
    public static class Echo implements CommandProvider
    {
        // The command writes through the Appendable bound to the name "stdout", which is where the
        // process output comes from.
        @Inject
        Echo(@Named("stdout") Appendable out)
        {
            this.out = out;
        }

        @Override
        public void execute(Map<String, Object> values) throws Exception
        {
            // Values are looked up by the names declared in the @Command annotation.
            out.append(values.get("greeting") + " " + values.get("name") + "\n");
        }

        private final Appendable out;
    }

    /**
     * A command for the tests that declares an array argument before another one.
     */
    @Provides
    @Command(name = "it-broken", description = @TranslatableText(type = CommandMessages.class, id = "HELP_DESCRIPTION"),
             arguments = { @Argument(name = "all", type = String[].class, description = @TranslatableText(type = CommandMessages.class, id = "HELP_DESCRIPTION")),
                           @Argument(name = "last", description = @TranslatableText(type = CommandMessages.class, id = "HELP_DESCRIPTION")) })
    public static class Broken implements CommandProvider
    {
        @Override
        public void execute(Map<String, Object> values)
        {
        }
    }

    private static Path copy() throws IOException
    {
        // Each copy gets its own temporary folder under the shared one and is always named
        // app.war.
        Path war = Files.createTempDirectory(folder, "war").resolve("app.war");
        // The war system property must name the built WAR.
        Files.copy(Paths.get(System.getProperty("war")), war);
        return war;
    }

    private static String webXml(Path war) throws IOException
    {
        try (ZipFile zip = new ZipFile(war.toFile()))
        {
            // Reads web.xml straight out of the archive, so the check sees exactly what the
            // command wrote.
            return new String(zip.getInputStream(zip.getEntry("WEB-INF/web.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs {@code java -jar war arguments...} in the WAR's folder with no input.
     */
    private static Result run(Path war, String... arguments) throws Exception
    {
        List<String> command = new ArrayList<String>();
        // Uses the java binary of the JVM running the tests.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-jar");
        command.add(war.toString());
        command.addAll(Arrays.asList(arguments));
        // The process runs in the copy's folder, and standard error is merged into standard
        // output.
        Process process = new ProcessBuilder(command).directory(war.getParent().toFile()).redirectErrorStream(true).start();
        // Closing standard input at once means a prompt reads end of input instead of waiting
        // forever.
        try (OutputStream in = process.getOutputStream())
        {
            // no input
        }
        // Reads all output before waiting, so the child cannot stall on a full pipe. The read ends
        // when the process closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if the process has not ended within 60 seconds; exitValue below needs it ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        // CRLF is turned into \n so the assertions match on every platform.
        return new Result(process.exitValue(), output.replace("\r\n", "\n"));
    }

    /**
     * The exit status and the output (standard output and error) of a run.
     */
    private static final class Result
    {
        Result(int status, String output)
        {
            this.status = status;
            this.output = output;
        }

        final int status;
        final String output;
    }

    @TempDir
    static Path folder;
    /**
     * The WAR copy holding the test commands, shared by the tests that run them.
     */
    private static Path plugged;
    /**
     * The plugin run's status and output, checked later by pluginAddsJarsAndSkipsMissingOnes.
     */
    private static Result plugging;
}
