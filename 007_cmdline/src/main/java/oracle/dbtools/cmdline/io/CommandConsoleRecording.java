package oracle.dbtools.cmdline.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.secrets.Secrets;

/**
 * The answers given to the prompts of a console, by prompt name, in the order given. Secret answers
 * are kept encrypted.
 * <p>
 * A recording is a properties file ({@code name=answer} lines, {@code #} comments), which
 * {@link #read(Secrets, Path)} turns into an input that answers each prompt by its name, for
 * example {@code config.dir=/opt/app/conf} for the prompt for the configuration folder.
 */
public class CommandConsoleRecording
{
    /**
     * Insertion order is kept, so toString writes answers in the order first given. A replaced
     * answer keeps its first place.
     */
    private final Map<String, String> answers = new LinkedHashMap<String, String>();
    private final Values values;

    CommandConsoleRecording(Values values)
    {
        this.values = values;
    }

    /**
     * Adds an answer; a later answer to the same prompt replaces an earlier one.
     *
     * @param value the answer
     * @throws IOException if a secret answer cannot be encrypted
     */
    public void record(CommandPromptValue<?> value) throws IOException
    {
        CommandPrompt<?> prompt = value.prompt();
        Object answer = value.get();
        if (answer == null)
        {
            // A null answer drops the entry, so a replay takes the default or fails for that
            // prompt.
            answers.remove(prompt.name());
        }
        else
        {
            // Secrets are stored only in the form asSecret gives. Every other answer is stored as
            // its text.
            answers.put(prompt.name(), prompt.isSecret() ? values.asSecret(answer) : values.asString(answer));
        }
    }

    /**
     * @return the recording in the properties file form that {@link #read(Secrets, Path)} reads
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> answer : answers.entrySet())
        {
            // Escaped so that Properties.load reads back the same key and value: key "a b" is
            // written "a\ b", value "x=y" is written "x\=y".
            text.append(escape(answer.getKey(), true)).append('=').append(escape(answer.getValue(), false)).append('\n');
        }
        return text.toString();
    }

    /**
     * @param secrets decrypts the secret answers
     * @param path a recording, encoded in UTF-8
     * @return an input that answers each prompt with its recorded answer
     * @throws IOException if the recording cannot be read
     */
    public static CommandConsoleInput read(Secrets secrets, Path path) throws IOException
    {
        Properties recorded = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
        {
            recorded.load(reader);
        }
        Map<String, String> answers = new LinkedHashMap<String, String>();
        // stringPropertyNames has no defined order, so this map does not follow the file. Replay
        // looks answers up by name, so order does not matter.
        for (String name : recorded.stringPropertyNames())
        {
            answers.put(name, recorded.getProperty(name));
        }
        return new Replay(new Values(secrets), answers);
    }

    private static String escape(String text, boolean key)
    {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                // '=' and ':' would end a key, and '#' or '!' would start a comment at a line
                // start. Escaping them everywhere reads back the same.
                case '=':
                case ':':
                case '#':
                case '!':
                    escaped.append('\\').append(c);
                    break;
                case ' ':
                    // An unescaped space ends a key, so every space in a key is escaped. In a
                    // value only a leading space is escaped, since load strips leading blanks: "
                    // a" becomes "\  a".
                    escaped.append(key || i == 0 ? "\\ " : " ");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Answers prompts from a recording. A prompt with no recorded answer takes its default, or
     * fails.
     */
    private static final class Replay extends CommandConsoleInput
    {
        private final Map<String, String> answers;

        Replay(Values values, Map<String, String> answers)
        {
            super(values);
            this.answers = answers;
        }

        @Override
        public void close()
        {
        }

        @Override
        public boolean isInteractive()
        {
            return false;
        }

        @Override
        public String read()
        {
            // Answers come only by prompt name, so plain line reads see the input as ended.
            return null;
        }

        @Override
        public <T> CommandPromptValue<T> read(CommandPrompt<T> prompt, CommandConsole console) throws IOException
        {
            String answer = answers.get(prompt.name());
            // a recording cannot be asked again, so a blank answer counts as none
            if (answer == null || answer.trim().isEmpty())
            {
                return fallback(prompt);
            }
            if (prompt.isSecret())
            {
                // The recorded text goes to values().secret untrimmed, unlike other answers.
                char[] secret = values().secret(answer.toCharArray());
                return new CommandPromptValue<T>(prompt, prompt.type().cast(secret));
            }
            // Trimmed like a line typed at a console.
            return new CommandPromptValue<T>(prompt, values().valueOf(prompt.type(), answer.trim()));
        }

        @Override
        public char[] readPassword()
        {
            return null;
        }
    }
}
