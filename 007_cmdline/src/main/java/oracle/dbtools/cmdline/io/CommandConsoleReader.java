package oracle.dbtools.cmdline.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import oracle.dbtools.common.secrets.Secrets;

/**
 * Answers prompts with the lines of a text, one line per prompt, secrets included.
 */
final class CommandConsoleReader extends CommandConsoleInput
{
    private final BufferedReader reader;

    private CommandConsoleReader(Values values, Reader reader)
    {
        super(values);
        // An existing BufferedReader is used as it is, so it is not buffered twice.
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    @Override
    public boolean isInteractive()
    {
        return false;
    }

    @Override
    public String read() throws IOException
    {
        return reader.readLine();
    }

    @Override
    public char[] readPassword() throws IOException
    {
        // A secret is an ordinary line of the text. Null at the end lets read(prompt, console)
        // fall back to the default.
        String line = reader.readLine();
        return line == null ? null : line.toCharArray();
    }

    /**
     * @param secrets keeps the secrets read
     * @param reader the text; it is read as prompts come
     * @return an input answering prompts with the lines of the text
     */
    static CommandConsoleReader from(Secrets secrets, Reader reader)
    {
        return new CommandConsoleReader(new Values(secrets), reader);
    }
}
