package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;
import java.util.Objects;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.ReadableReader;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An interactive terminal.
 */
public class CommandConsole {
    /**
     * Provides input to the console.
     */
    private final CommandConsoleInput input;

    /**
     * Provides a preference order of locales.
     *
     * The language of printed messages is selected on the basis of the preference list.
     */
    private final Iterable<Locale> localePreference;

    /**
     * Provides output to the console.
     */
    private final CommandConsoleOutput output;

    /**
     * A recording is made automatically.
     */
    private final CommandConsoleRecording recording;

    /**
     * Creates a new instance.
     * @param localePreference the locales supported in order of preference
     * @param input the line oriented reader
     * @param output the output destination
     */
    CommandConsole(Iterable<Locale> localePreference, CommandConsoleInput input, CommandConsoleOutput output) {
        this.localePreference = localePreference;
        this.input = input;
        this.output = output;
        // Every console starts with a new, empty recording, using the input's Values. A console
        // built through modify() does not carry over earlier recorded values.
        this.recording = new CommandConsoleRecording(input.values());
    }

    /**
     * Prompts for input from the console and returns the result.
     *
     * @param prompt the prompt definition
     * @return the result of prompting for input
     * @throws IOException I/O error
     */
    public <T> CommandPromptValue<T> get(CommandPrompt<T> prompt) throws IOException {
        // A null prompt fails here, before anything is printed or read.
        Objects.requireNonNull(prompt);
        // The prompt prints itself to this console, and the value is then read from the same
        // input. If reading throws, nothing is recorded.
        CommandPromptValue<T> value = prompt.prompt(this).read(prompt);
        // Each value is recorded before it is returned, so recording() reflects every successful
        // get in call order.
        recording.record(value);

        return value;
    }

    /**
     * Starts a builder populated from attributes of this instance.
     *
     * @return builder instance
     */
    public Builder modify() {
        // Copies input, output and locale preference but not the recording.
        return new Builder().input(input).output(output).localePreference(localePreference);
    }

    /**
     * Returns all previous recorded prompt inputs.
     *
     * Invoke this method after calling {@link #get(CommandPrompt)} to recover all prior commands.
     *
     * @return prior recording
     */
    public CommandConsoleRecording recording() {
        return recording;
    }

    /**
     * Formats a message to the console.
     *
     * @param message the message to be displayed
     * @return a reference to this object
     * @throws IOException I/O error
     */
    public CommandConsole println(Translatable message) throws IOException {
        // The message is rendered in the first language the preference list supports.
        output.println(message.toString(localePreference));
        return this;
    }

    /**
     * Formats a prompt to the console.
     *
     * @param prompt the prompt to display
     * @param type the type being prompted for
     * @param defaultValue the default presented to the user
     * @param <T> the type being prompted for
     * @return a reference to this object
     * @throws IOException I/O error
     */
    <T> CommandConsole prompt(Translatable prompt, Class<T> type, T defaultValue) throws IOException {
        StringBuilder text = new StringBuilder();
        // A null default shows no brackets at all, so the user sees no default offered.
        boolean hasDefault = defaultValue != null;

        text.append(prompt.toString(localePreference));

        if (hasDefault) {
            text.append(" [");
            // The default is rendered through the input's Values, giving the same textual form
            // that input parses back. For example, prompt text "Port" with default 8080 prints
            // "Port [8080]: ".
            text.append(input.values().asString(defaultValue));
            text.append("]");
        }

        text.append(": ");
        // Printed without a newline so the answer is typed on the same line.
        output.print(text.toString());

        return this;
    }

    /**
     * Used by {@link CommandPrompt} only to receive input.
     *
     * @param <T> the expected type
     * @param prompt the prompt definition
     * @return the result of prompting for input
     * @throws IOException I/O error
     */
    private <T> CommandPromptValue<T> read(CommandPrompt<T> prompt) throws IOException {
        // Private, so it is reached only through the chain in get, which records the result.
        return input.read(prompt, this);
    }

    /**
     * Returns an instance using specified charSequence as a (non-file based) recording.
     *
     * @param secrets the secrets to use
     * @param charSequence
     *            input source
     * @return console backed by specified input
     */
    public static CommandConsole using(Secrets secrets, CharSequence charSequence) {
        // The sequence is copied to a String once, so later changes to a mutable sequence are not
        // seen.
        return using(secrets, new StringReader(charSequence.toString()));
    }

    /**
     * Returns an instance using specified recording as a (non-file based) input.
     *
     * @param recording
     *            input source
     * @return console backed by specified input
     */
    public static CommandConsole using(CommandConsoleInput recording) {
        // Output goes to the null stream, so prompts are discarded. The locale is the builder
        // default.
        return new Builder().input(recording).output(Text.writer(IOStreamsProvider.getInstance().nullStream())).build();
    }

    /**
     * @param secrets the secrets to use
     * @param console console to repackage
     * @return an instance using specified console for input and output
     */
    public static CommandConsole using(Secrets secrets, Console console) {
        // One adaptor serves as both input and output, so prompts and answers go through the same
        // Console.
        CommandConsoleAdaptor adaptor = new CommandConsoleAdaptor(new Values(secrets), console);
        return new Builder().input(adaptor).output(adaptor).build();
    }

    /**
     * Returns an instance that is not interactive.
     *
     * @param secrets the secrets to use
     * @param input provide input from a non-interactive source
     * @return an instance using specified input source and the "null" I/O stream for output
     */
    public static CommandConsole using(Secrets secrets, Readable input) {
        // Prompts and messages are discarded. Only the input is consumed.
        Appendable output = Text.writer(IOStreamsProvider.getInstance().nullStream());
        return using(secrets, input, output);
    }

    /**
     * Returns an instance that is not interactive.
     *
     * @param secrets the secrets to use
     * @param input provide line oriented input
     * @param output the output destination
     * @return an instance using specified input source and output
     */
    public static CommandConsole using(Secrets secrets, Readable input, Appendable output) {
        return new Builder().input(secrets, input).output(output).build();
    }

    /**
     * Builder implementation for the outer class.
     */
    public static class Builder {
        /**
         * Creates an instance. A default is supplied for the locale preference.
         */
        public Builder() {
        }

        /**
         * Creates the configured console.
         * @return a new configured instance
         */
        public CommandConsole build() {
            // Input must be set before build, because the constructor calls input.values(). Output
            // and locale are stored as given.
            return new CommandConsole(localePreference, input, output);
        }

        /**
         * Sets the source of input. The builder can expect a user interactive source as
         * well as one which is not.
         *
         * @param input the source of input
         * @return a reference to this object
         */
        public Builder input(CommandConsoleInput input) {
            this.input = input;
            return this;
        }

        /**
         * Sets the source of input. The builder can expect a user interactive source as
         * well as one which is not.
         *
         * @param secrets the secrets to use
         * @param input the source of input
         * @return a reference to this object
         */
        public Builder input(Secrets secrets, Readable input) {
            Reader r = ReadableReader.asReader(input);
            return input(secrets, r);
        }

        /**
         * Sets the source of input. The builder can expect a user interactive source as
         * well as one which is not.
         *
         * @param secrets the secrets to use
         * @param input the source of input
         * @return a reference to this object
         */
        public Builder input(Secrets secrets, Reader input) {
            CommandConsoleInput stream = CommandConsoleReader.from(secrets, input);
            return input(stream);
        }

        /**
         * Adds the specified locale as a preference. If omitted, the default locale of
         * the system will be used.
         *
         * Providing a single locale is shorthand for providing a one element localePreference.
         *
         * @param locale the locale preference
         * @return a reference to this object
         */
        public Builder locale(Locale locale) {
            // Replaces the whole preference list with this one locale rather than adding to it.
            return localePreference(Iterables.iterable(locale));
        }

        /**
         * Sets the locales supported by the hosting context in order of preference.
         * If omitted, the default locale of the system will be used.
         *
         * @param localePreference the locale preference
         * @return a reference to this object
         */
        public Builder localePreference(Iterable<Locale> localePreference) {
            // A later call replaces any earlier list, including one set through locale(Locale).
            this.localePreference = localePreference;
            return this;
        }

        /**
         * Sets the destination for console output. It is necessary to supply a "character"
         * sink of some sort to print console output.
         *
         * @param output destination for output
         * @return a reference to this object
         */
        public Builder output(Appendable output) {
            CommandConsoleWriter stream = CommandConsoleWriter.from(output);
            return output(stream);
        }

        /**
         * Sets the destination for console output. It is necessary to supply a "character"
         * sink of some sort to print console output.
         *
         * @param output destination for output
         * @return a reference to this object
         */
        public Builder output(CommandConsoleOutput output) {
            this.output = output;
            return this;
        }

        /**
         * Source of the preference order for locale.
         */
        private Iterable<Locale> localePreference = Iterables.iterable(Locale.getDefault());

        /**
         * The destination for output.
         */
        private CommandConsoleOutput output;

        /**
         * The source of input.
         */
        private CommandConsoleInput input;
    }
}
