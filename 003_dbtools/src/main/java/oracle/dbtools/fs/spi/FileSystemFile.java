package oracle.dbtools.fs.spi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

/**
 * A file of an in-memory file system tree; its content never changes, a changed file is a new
 * one made by {@link #modify()}.
 */
public interface FileSystemFile extends FileSystemNode
{
    /**
     * Builds a file; the content is read in full when given.
     */
    interface Builder
    {
        FileSystemFile build();

        Builder content(byte[] content);

        /**
         * The text as UTF-8.
         */
        Builder content(CharSequence content) throws IOException;

        Builder content(InputStream content) throws IOException;

        Builder content(Readable content) throws IOException;

        Builder content(ReadableByteChannel content) throws IOException;
    }

    /**
     * Changes go into the file that the builder builds, not into this one.
     */
    Builder modify();

    /**
     * A read only channel over the content.
     */
    SeekableByteChannel newByteChannel() throws IOException;
}
