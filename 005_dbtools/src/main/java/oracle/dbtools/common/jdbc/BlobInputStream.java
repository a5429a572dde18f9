package oracle.dbtools.common.jdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;

/**
 * Streams the content of a {@link Blob}. Closing the stream frees the BLOB and closes the
 * statement that produced it, when one is given, so the stream can outlive the code that ran the
 * statement.
 */
public class BlobInputStream extends FilterInputStream
{
    /**
     * Streams a BLOB.
     *
     * @param blob the BLOB
     * @throws SQLException if the BLOB cannot be read
     */
    public BlobInputStream(final Blob blob) throws SQLException
    {
        this(blob, null);
    }

    /**
     * Streams a BLOB and closes the statement that produced it when done.
     *
     * @param blob the BLOB
     * @param alsoClose closed with the stream, may be null
     * @throws SQLException if the BLOB cannot be read
     */
    public BlobInputStream(final Blob blob, final AutoCloseable alsoClose) throws SQLException
    {
        // The stream and the length are read now, so a failure shows up in the constructor.
        // blob::free comes before alsoClose, so the BLOB is freed before the statement closes.
        this(blob.getBinaryStream(), blob.length(), blob::free, alsoClose);
    }

    /**
     * Streams content of a known length.
     *
     * @param content the content
     * @param length the length in bytes
     * @param alsoClose closed, in order, with the stream; null entries are skipped
     */
    protected BlobInputStream(final InputStream content, final long length, final AutoCloseable... alsoClose)
    {
        super(content);
        // Fixed at construction; it does not shrink as bytes are read.
        this.length = length;
        this.alsoClose = alsoClose;
    }

    @Override
    public void close() throws IOException
    {
        // A second close does nothing, so the BLOB is never freed twice and the statement is never
        // closed twice.
        if (!closed)
        {
            closed = true;
            try
            {
                super.close();
            }
            finally
            {
                // In finally, so the BLOB and statement are closed even when closing the content
                // throws.
                Closeables.close((Object[]) alsoClose);
            }
        }
    }

    /**
     * The length of the content.
     *
     * @return the length in bytes
     */
    public long length()
    {
        return length;
    }

    private final AutoCloseable[] alsoClose;
    private boolean closed;
    private final long length;
}
