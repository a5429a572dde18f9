/*
 * Reads a stream to its end into a BufferHandle, keeping the bytes in memory until more than
 * MEMORY_LIMIT have arrived and then moving them, with the rest of the stream, to a temporary
 * file. Each getStream call on either buffer kind gives a new stream. Only the file buffer has
 * something to release on close.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Buffers streams: content up to 1 MB is kept in memory, larger content goes to a temporary file
 * that is deleted when the buffer is closed.
 */
public final class Buffers
{
    private Buffers()
    {
    }

    /**
     * Reads the stream to its end into a buffer; the stream itself is not closed.
     */
    public static BufferHandle buffer(InputStream content) throws IOException
    {
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = content.read(chunk)) != -1)
        {
            memory.write(chunk, 0, count);
            // The check comes after each write, so exactly MEMORY_LIMIT bytes stay in memory and
            // one byte more goes to a file; with full 8192-byte reads, 128 chunks reach 1048576
            // bytes and the 129th crosses the limit.
            if (memory.size() > MEMORY_LIMIT)
            {
                return toFile(memory, content);
            }
        }
        return new MemoryBuffer(memory.toByteArray());
    }

    private static BufferHandle toFile(ByteArrayOutputStream head, InputStream rest) throws IOException
    {
        Path file = Files.createTempFile("buffer", ".tmp");
        try (OutputStream out = Files.newOutputStream(file))
        {
            // The bytes already read must be written before the rest of the stream, so the file
            // keeps the stream's order.
            head.writeTo(out);
            rest.transferTo(out);
        }
        catch (IOException e)
        {
            // A failed copy leaves no temporary file behind, and the original error is then
            // rethrown.
            Files.deleteIfExists(file);
            throw e;
        }
        return new FileBuffer(file);
    }

    private static final int MEMORY_LIMIT = 1024 * 1024;

    /**
     * Content held in memory.
     */
    private static final class MemoryBuffer implements BufferHandle
    {
        MemoryBuffer(byte[] content)
        {
            this.content = content;
        }

        @Override
        public void close()
        {
        }

        @Override
        public InputStream getStream()
        {
            return new ByteArrayInputStream(content);
        }

        @Override
        public long length()
        {
            return content.length;
        }

        private final byte[] content;
    }

    /**
     * Content held in a temporary file.
     */
    private static final class FileBuffer implements BufferHandle
    {
        FileBuffer(Path file)
        {
            this.file = file;
        }

        @Override
        public void close()
        {
            try
            {
                Files.deleteIfExists(file);
            }
            catch (IOException e)
            {
                // When deletion fails, the file is left for removal at JVM exit, so close never
                // throws.
                file.toFile().deleteOnExit();
            }
        }

        @Override
        public InputStream getStream() throws IOException
        {
            return Files.newInputStream(file);
        }

        @Override
        public long length()
        {
            try
            {
                return Files.size(file);
            }
            catch (IOException e)
            {
                // A size that cannot be read is reported as -1 instead of an exception.
                return -1L;
            }
        }

        private final Path file;
    }
}
