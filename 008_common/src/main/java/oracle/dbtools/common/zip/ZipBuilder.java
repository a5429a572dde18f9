package oracle.dbtools.common.zip;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive to a stream, entry by entry.
 */
public class ZipBuilder implements Closeable
{
    /**
     * Writes an archive to a stream; closing the builder finishes the archive and closes the
     * stream.
     *
     * @param out the stream
     */
    public ZipBuilder(final OutputStream out)
    {
        // Closing the ZipOutputStream also closes this stream.
        this.zip = new ZipOutputStream(out);
    }

    /**
     * Adds an entry.
     *
     * @param name the entry's path in the archive, with {@code /} separators
     * @param content the content, read to its end but not closed
     * @return this
     * @throws IOException if the content cannot be read or the archive written
     */
    public ZipBuilder addEntry(final String name, final InputStream content) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        // The content is read to its end but left open for the caller to close.
        content.transferTo(zip);
        zip.closeEntry();
        return this;
    }

    @Override
    public void close() throws IOException
    {
        // Closing writes the central directory; without it the archive cannot be read.
        zip.close();
    }

    private final ZipOutputStream zip;
}
