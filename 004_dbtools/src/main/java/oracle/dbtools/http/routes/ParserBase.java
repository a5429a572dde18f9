package oracle.dbtools.http.routes;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the tokens of route pattern text one at a time. The text has no leading '/'; path
 * segments are separated by '/'.
 */
abstract class ParserBase
{
    ParserBase(Reader reader)
    {
        this.reader = reader;
    }

    /**
     * The next token, or null at the end of the text.
     *
     * @throws IllegalStateException when the text is not a valid pattern
     */
    PathToken next()
    {
        int c = read();
        if (c == -1)
        {
            return null;
        }
        // A separator is a token of its own, so "a//b" gives two separators in a row.
        if (c == '/')
        {
            return PathToken.separator();
        }
        StringBuilder segment = new StringBuilder();
        // The segment is never empty, because its first character is neither '/' nor the end.
        while (c != -1 && c != '/')
        {
            segment.append((char) c);
            c = read();
        }
        // The '/' ending a segment is pushed back so the next call returns it as a separator.
        if (c == '/')
        {
            pushback = c;
        }
        return segment(segment.toString());
    }

    /**
     * The token for one path segment.
     */
    protected abstract PathToken segment(String segment);

    /**
     * A literal token for the segment, refusing the special characters of other pattern kinds.
     */
    protected PathToken literal(String segment)
    {
        if (segment.indexOf('*') != -1)
        {
            throw new IllegalStateException("Glob must be a whole path segment: " + segment);
        }
        return PathToken.literal(segment);
    }

    private int read()
    {
        // A pushed back character is returned before reading on. It holds at most one character.
        if (pushback != -1)
        {
            int c = pushback;
            pushback = -1;
            return c;
        }
        try
        {
            return reader.read();
        }
        catch (IOException e)
        {
            // Wrapped, so a read failure comes out as the same exception as invalid text.
            throw new IllegalStateException(e);
        }
    }

    private int pushback = -1;
    private final Reader reader;
}
