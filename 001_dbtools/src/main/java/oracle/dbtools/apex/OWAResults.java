package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.StreamCopy;

/**
 * A page produced by a PL/SQL procedure through the web toolkit: its header lines
 * ({@code Name: value}, one a line) and its body, held either as text or as a CLOB. Closing it
 * releases the CLOB and the statement that produced it.
 */
public class OWAResults implements Closeable
{
    /**
     * A page whose body is text.
     *
     * @param stmt the statement that produced the page, closed with the page
     * @param headers the header lines
     * @param content the body
     */
    public OWAResults(Statement stmt, String headers, String content)
    {
        this.stmt = stmt;
        this.headers = parse(headers);
        // A null body becomes empty, so getContent and getLength work on every text page.
        this.content = content == null ? "" : content;
        this.clob = null;
        this.offset = 0;
    }

    /**
     * A page whose body is in a CLOB after the header lines.
     *
     * @param stmt the statement that produced the page, closed with the page
     * @param headers the header lines
     * @param clob the whole page output
     * @param offset the 1-based position of the last character of the blank line that ends the
     *            headers; the body starts after it
     */
    public OWAResults(Statement stmt, String headers, Clob clob, long offset)
    {
        this.stmt = stmt;
        this.headers = parse(headers);
        this.content = null;
        this.clob = clob;
        this.offset = offset;
    }

    @Override
    public void close()
    {
        // A failure to free the CLOB does not stop the statement from being closed.
        if (clob != null)
        {
            try
            {
                clob.free();
            }
            catch (SQLException | RuntimeException e)
            {
                // the lob is released with the statement anyway
            }
        }
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException e)
            {
                // nothing more can be done with a statement that does not close
            }
        }
    }

    /**
     * A reader over the body.
     */
    public Reader getCharacterStream() throws SQLException
    {
        if (clob == null)
        {
            return new StringReader(content);
        }
        Reader reader = clob.getCharacterStream();
        try
        {
            long skipped = 0;
            // skip may pass fewer characters than asked, so it is called again until offset
            // characters are skipped. A reader that skips nothing ends the loop early. With offset
            // 120, reading starts at character 121, the first of the body.
            while (skipped < offset)
            {
                long count = reader.skip(offset - skipped);
                if (count <= 0)
                {
                    break;
                }
                skipped += count;
            }
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
        // The caller closes the reader.
        return reader;
    }

    /**
     * The body as text; for a CLOB page it is read from the CLOB.
     */
    public String getContent() throws IOException
    {
        if (clob == null)
        {
            return content;
        }
        // Each call opens a new reader on the CLOB and skips the headers again.
        try (Reader reader = getCharacterStream())
        {
            return StreamCopy.string(reader);
        }
        catch (SQLException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * The value of the first header with the name, ignoring case, or null.
     */
    public String getHeader(String name)
    {
        for (Header header : headers)
        {
            // The first match wins; later headers with the same name are reached only through
            // getHeaders.
            if (header.getName().equalsIgnoreCase(name))
            {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * The header lines in page order.
     */
    public List<Header> getHeaders()
    {
        return Collections.unmodifiableList(headers);
    }

    /**
     * The length of the body in characters, or -1 when it cannot be told.
     */
    public long getLength()
    {
        if (clob == null)
        {
            return content.length();
        }
        try
        {
            // The result is kept at 0 or more when the CLOB ends within the headers. A CLOB of
            // length 500 with offset 120 gives 380.
            return Math.max(0, clob.length() - offset);
        }
        catch (SQLException e)
        {
            return -1L;
        }
    }

    /**
     * Tells whether the body is held in a CLOB.
     */
    public boolean isClob()
    {
        return clob != null;
    }

    @Override
    public String toString()
    {
        return "OWAResults [headers=" + headers + ", length=" + getLength() + "]";
    }

    /**
     * Splits header text into name and value pairs; lines without a colon are skipped.
     */
    private static List<Header> parse(String text)
    {
        List<Header> headers = new ArrayList<>();
        if (text == null)
        {
            return headers;
        }
        // Both CRLF and LF line ends are accepted. A line that starts with a colon has no name and
        // is dropped.
        for (String line : text.split("\r?\n"))
        {
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                // The line is split at the first colon only, so "X: a:b" gives the name "X" and
                // the value "a:b".
                headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
            }
        }
        return headers;
    }

    private final Clob clob;

    private final String content;

    private final List<Header> headers;

    private final long offset;

    private final Statement stmt;
}
