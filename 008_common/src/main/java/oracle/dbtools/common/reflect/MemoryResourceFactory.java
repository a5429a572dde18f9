package oracle.dbtools.common.reflect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.tools.FileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Keeps the files written by annotation processors in memory.
 */
public class MemoryResourceFactory implements FileResourceFactory
{
    @Override
    public FileObject create(String relativeName)
    {
        return new MemoryResource(relativeName);
    }

    /**
     * A file held as bytes. Writing replaces the content when the stream is closed.
     */
    private static final class MemoryResource extends SimpleJavaFileObject
    {
        MemoryResource(String relativeName)
        {
            super(URI.create("memory:///" + relativeName.replace('\\', '/')), Kind.OTHER);
            this.relativeName = relativeName;
        }

        @Override
        public boolean delete()
        {
            // True only if content had been written. After this, reads throw until a stream is
            // closed again; lastModified keeps its old value.
            boolean existed = content != null;
            content = null;
            return existed;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException
        {
            // The bytes are always decoded as UTF-8, whatever ignoreEncodingErrors says; the
            // String constructor replaces malformed bytes rather than failing.
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        @Override
        public long getLastModified()
        {
            // Stays 0 until the first output stream is closed.
            return lastModified;
        }

        @Override
        public String getName()
        {
            return relativeName;
        }

        @Override
        public InputStream openInputStream() throws IOException
        {
            return new ByteArrayInputStream(bytes());
        }

        @Override
        public OutputStream openOutputStream()
        {
            // Bytes are buffered in the stream and reach the file only on close. With two streams
            // open, the one closed last sets the content.
            return new ByteArrayOutputStream()
            {
                @Override
                public void close() throws IOException
                {
                    super.close();
                    content = toByteArray();
                    lastModified = System.currentTimeMillis();
                }
            };
        }

        private byte[] bytes() throws IOException
        {
            if (content == null) {
                throw new IOException("Not written: " + relativeName);
            }
            return content;
        }

        private volatile byte[] content;

        private volatile long lastModified;

        private final String relativeName;
    }
}
