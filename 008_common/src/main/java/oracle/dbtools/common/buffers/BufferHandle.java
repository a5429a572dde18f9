package oracle.dbtools.common.buffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content read fully into a buffer, in memory or, when large, in a temporary file. It can be read
 * any number of times until it is closed, which releases the buffer.
 */
public interface BufferHandle extends Closeable
{
    /**
     * A new stream over the whole content.
     */
    InputStream getStream() throws IOException;

    /**
     * The length of the content in bytes.
     */
    long length();

    /**
     * Declared without IOException, so closing a handle in try-with-resources needs no catch.
     */
    @Override
    void close();
}
