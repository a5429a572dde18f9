package oracle.dbtools.entrypoint;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SortedProperties;

/**
 * {@link SystemState} provides snapshot access to environment for {@code args}, standard output and
 * error streams, and command-line options, etc.
 */
public class SystemState {
    /**
     * This snapshot is taken once, at class initialisation. Its out and err are the builder
     * defaults over nullStream, not System.out and System.err. Use using(...) to supply real
     * streams.
     */
    private static final SystemState JVM_STATE = builder() //
            .environment(System.getenv()) //
            .properties(System.getProperties()) //
            .fileSystem(FileSystems.getDefault()) //
            .build();
    
    /**
     * No autoflush is used, and flush() reaches the target only when the target is Flushable.
     */
    private final transient PrintWriter outWriter;

    private final transient PrintWriter errWriter;
    
    private final Map<String, String> environment;
    private final Properties properties;
    private final Appendable err;
    private final Appendable out;
    private final FileSystem fileSystem;
    private final String[] args;
    private final Secrets secrets;
    private final Console console;
    private final Clock clock;
    
    private SystemState(Map<String, String> environment, Properties properties, Appendable err, Appendable out, 
            Console console, Clock clock, Secrets secrets, String[] args, FileSystem fileSystem) {
        this.environment = environment;
        this.properties = properties;
        this.err = err;
        this.out = out;
        this.console = console;
        this.clock = clock;
        this.secrets = secrets;
        this.args = args;
        this.fileSystem = fileSystem;
        
        // A null out or err yields a null writer, so out() or err() then returns null.
        this.outWriter = (out == null ? null : new PrintWriter(new AppendableWriter(out)));
        this.errWriter = (err == null ? null : new PrintWriter(new AppendableWriter(err)));
    }

    /**
     * Provides the command-line {@code args} (excluding the program) for this instance of
     * {@link SystemState}.
     * 
     * @return the {@code args} to be used for this instance, excluding the program
     */
    public String[] args() {
        // The array is stored and returned as passed, so a caller changing its elements changes
        // this state.
        return args;
    }

    /**
     * Provides the clock for this {@link SystemState}.
     *
     * @return the {@link Clock}
     */
    public Clock clock() {
        return clock;
    }

    /**
     * Return a {@link Console} for accessing character-oriented interaction with the operator
     * of the computer system.
     *
     * @return the {@link Console}
     */
    public Console console() {
        return console;
    }

    /**
     * Provides the standard error for this {@link SystemState}.
     * 
     * @return the standard error
     */
    public PrintWriter err() {
        return errWriter;
    }

    /**
     * Provides access to the virtual file system underlying the working directory and the
     * routes or paths representable by {@link Path}.
     *
     * @return the {@link FileSystem}
     */
    public FileSystem fileSystem() {
        return fileSystem;
    }

    /**
     * Provides the environment variables for this {@link SystemState}.
     * 
     * @return the environment variables
     */
    public Map<String, String> getenv() {
        return environment;
    }

    /**
     * Resolves {@link Path paths} on the {@link FileSystem} contained within the current
     * {@link SystemState}.
     *
     * @param first the first part of the path
     * @param more additional parts to be joined using the separator of the underlying
     *        {@link FileSystem}
     *
     * @return the resolved {@link Path}
     */
    public Path getPath(String first, String... more) {
        return fileSystem.getPath(first, more);
    }

    /**
     * Resolves a {@link Path} using the provider of the {@link FileSystem} contained within the
     * current {@link SystemState}.
     *
     * @param uri the URI underlying the location
     *
     * @return the resolved {@link Path}
     */
    public Path getPath(URI uri) {
        return fileSystem.provider().getPath(uri);
    }

    /**
     * Provides the system properties for this {@link SystemState}.
     * 
     * @return the properties
     */
    public Properties getProperties() {
        return properties;
    }
    
    /**
     * Produces a new {@link Builder} based on this {@link SystemState}.
     * 
     * @return the {@link Builder}
     */
    public Builder modify() {
        return builder(args) //
            .clock(clock)
            .console(console) //
            .environment(environment) //
            .err(err) //
            .fileSystem(fileSystem) //
            .out(out) //
            .properties(properties) //
            .secrets(secrets);
    }

    /**
     * Provides the standard output for this {@link SystemState}.
     * 
     * @return the standard output
     */
    public PrintWriter out() {
        return outWriter;
    }

    /**
     * Provides access to secrets like passwords and other information that shouldn't appear in
     * plain text.
     *
     * @return the {@link Secrets}
     */
    public Secrets secrets() {
        return secrets;
    }

    /**
     * Creates a new {@link Builder}.
     * 
     * @return the new {@link Builder}
     */
    public static Builder builder(String... args) {
        return new Builder().args(args);
    }

    /**
     * Provides the instance based on the JVM state.
     * 
     * @return the instance based on the JVM state
     */
    public static SystemState getInstance() {
        return JVM_STATE;
    }

    /**
     * Provides the current JVM environment from {@link System}, with the specified
     * {@code out}, {@code err}, and {@code args} (excluding the program).
     * 
     * @param out the standard output of the new state
     * @param err the standard error of the new state
     * @param args the {@code args} (excluding the program) of the new state
     * @return the new {@link SystemState}
     */
    public static SystemState using(Appendable out, Appendable err, String... args) {
        // Only out, err and args differ here. The environment, properties, clock and file system
        // come from the JVM snapshot.
        return getInstance().modify().out(out).err(err).args(args).build();
    }

    /**
     * A {@link Builder} permits the construction or modification of new {@link SystemState}s.
     */
    public static class Builder {
        /**
         * environment(...) replaces this map with a LinkedHashMap copy, so later changes to the
         * caller's map do not reach the built state.
         */
        private Map<String, String> environment = new LinkedHashMap<>();
        private SortedProperties properties = new SortedProperties();
        private Appendable err; // default set in constructor
        private Appendable out; // default set in constructor
        private Console console; // default set in constructor
        private FileSystem fileSystem;
        private Clock clock;
        private String[] args;
        private Secrets secrets;

        private Builder() {
            // A built state has an empty args array unless args are set. builder() with no
            // arguments also passes an empty array.
            args = new String[0];
            clock = Clock.systemUTC();
            // This stays null unless fileSystem(...) is called. The getPath methods dereference
            // it.
            fileSystem = null;
            console = oracle.dbtools.common.util.Console.instance(); // default
            secrets = oracle.dbtools.common.secrets.Secrets.getInstance(); // default
            
            // Each builder creates its own pair of writers, so two builders never share default
            // streams.
            err = new OutputStreamWriter(IOStreamsProvider.getInstance().nullStream()); // default
            out = new OutputStreamWriter(IOStreamsProvider.getInstance().nullStream()); // default
        }

        /**
         * Sets the command-line {@code args} (excluding the program).
         * 
         * @param args to be set (the args on the command-line, excluding the program)
         */
        public Builder args(String... args) {
            this.args = args;
            return this;
        }

        public SystemState build() {
            return new SystemState(environment, properties, err, out, console, clock, secrets, args, fileSystem);
        }

        /**
         * Sets the {@link Clock} to be used by the system. Defaults to {@link Clock#systemUTC()}.
         *
         * @param clock the {@link Clock} to use for the system
         */
        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Sets the {@link Console} on which the system will interact with the operator of the
         * computer system.
         *
         * @param console to be set
         */
        public Builder console(Console console) {
            this.console = console;
            return this;
        }

        /**
         * Sets the {@code environment} variables.
         * 
         * @param environment to be set
         */
        public Builder environment(Map<String,String> environment) {
            // The map is copied, so a null map throws NullPointerException here.
            this.environment = new LinkedHashMap<>(environment);
            return this;
        }

        /**
         * Sets the standard error.
         * 
         * @param err to be set
         */
        public Builder err(Appendable err) {
            this.err = err;
            return this;
        }

        /**
         * Sets the {@link FileSystem} for this {@link SystemState}.
         *
         * @param fileSystem to be set
         */
        public Builder fileSystem(FileSystem fileSystem) {
            this.fileSystem = fileSystem;
            return this;
        }

        /**
         * Sets the {@code out}put.
         * 
         * @param out to be set
         */
        public Builder out(Appendable out) {
            this.out = out;
            return this;
        }

        /**
         * Sets the {@link Properties}.
         * 
         * @param properties to be set
         */
        public Builder properties(Properties properties) {
            this.properties = new SortedProperties(properties);
            return this;
        }

        /**
         * Sets the {@link Secrets} to adopt for this {@link SystemState}.
         * 
         * @param secrets to be set
         */
        public Builder secrets(Secrets secrets) {
            this.secrets = secrets;
            return this;
        }
    }

    /**
     * Each write turns the character range into a String before appending it. For example,
     * write(buf, 2, 3) appends buf[2] through buf[4]. close and flush are forwarded only when the
     * target implements Closeable or Flushable; otherwise they do nothing. Closing out() closes
     * the shared target, including one reused by states made through modify().
     */
    private static class AppendableWriter extends Writer {
        private final Appendable target;

        public AppendableWriter(Appendable target) {
            this.target = target;
        }

        @Override
        public void close() throws IOException {
            if (target instanceof Closeable) {
                ((Closeable) target).close();
            }
        }

        @Override
        public void flush() throws IOException {
            if (target instanceof Flushable) {
                ((Flushable) target).flush();
            }
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            target.append(new String(cbuf, off, len));
        }
    }
}
