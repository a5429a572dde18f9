package oracle.dbtools.common.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive entry by entry, either to a stream or to memory ({@link #build()}).
 */
public class ZipBuilder implements Closeable
{
    /**
     * Builds an archive in memory.
     */
    public ZipBuilder()
    {
        this.memory = new ByteArrayOutputStream();
        this.zip = new ZipOutputStream(memory);
    }

    /**
     * Writes an archive to a stream; closing the builder finishes the archive and closes the
     * stream.
     *
     * @param out the stream
     */
    public ZipBuilder(final OutputStream out)
    {
        this.memory = null;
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
        content.transferTo(zip);
        zip.closeEntry();
        return this;
    }

    /**
     * Finishes an archive built in memory.
     *
     * @return the archive
     * @throws IOException if it cannot be finished
     * @throws IllegalStateException if the archive is written to a stream
     */
    public ZipArchive build() throws IOException
    {
        if (memory == null)
        {
            throw new IllegalStateException("The archive is written to a stream");
        }
        zip.finish();
        return ZipArchive.from(new ByteArrayInputStream(memory.toByteArray()));
    }

    @Override
    public void close() throws IOException
    {
        zip.close();
    }

    private final ByteArrayOutputStream memory;
    private final ZipOutputStream zip;
}
