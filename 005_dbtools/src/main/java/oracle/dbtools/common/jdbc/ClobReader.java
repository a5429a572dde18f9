package oracle.dbtools.common.jdbc;

import java.io.FilterReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Reads the content of a {@link Clob}; closing the reader frees the CLOB.
 */
public class ClobReader extends FilterReader
{
    /**
     * Reads a CLOB.
     *
     * @param clob the CLOB
     * @throws SQLException if the CLOB cannot be read
     */
    public ClobReader(final Clob clob) throws SQLException
    {
        super(clob.getCharacterStream());
        this.clob = clob;
        // Read once, in characters; it does not shrink as the reader advances.
        this.length = clob.length();
    }

    @Override
    public void close() throws IOException
    {
        // A second close does nothing, so free is not called again.
        if (!closed)
        {
            closed = true;
            try
            {
                super.close();
            }
            finally
            {
                try
                {
                    // Runs in finally, so the CLOB is freed even when closing the character stream
                    // throws.
                    clob.free();
                }
                catch (final java.sql.SQLFeatureNotSupportedException e)
                {
                    // The driver keeps the CLOB until its statement is closed.
                }
                catch (final SQLException e)
                {
                    // Wrapped because close may only throw IOException; thrown from finally, it
                    // replaces any exception from closing the stream.
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * The length of the content.
     *
     * @return the length in characters
     */
    public long length()
    {
        return length;
    }

    private final Clob clob;
    private boolean closed;
    private final long length;
}
