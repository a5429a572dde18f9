/*
 * Converts between byte arrays, text, streams, readers and channels, encoding and decoding text as
 * UTF-8 in every method that does so. Several methods chain into others: a reader becomes a string
 * and then UTF-8 bytes, and a channel is wrapped as a stream before it is read. The provider has
 * no instance fields, so one static instance can be shared. The channel it hands out does keep its
 * own open flag and read position.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * The {@link IOStreams} implementation; stateless, so one shared instance serves everyone.
 */
@Provides
public class IOStreamsProvider implements IOStreams
{
    @Inject
    public IOStreamsProvider()
    {
    }

    /**
     * Gives code without injection the static shared instance; every call returns the same object.
     */
    public static IOStreams getInstance()
    {
        return INSTANCE;
    }

    @Override
    public byte[] asByteArray(final CharSequence text) throws IOException
    {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] asByteArray(final InputStream content) throws IOException
    {
        return content.readAllBytes();
    }

    @Override
    public byte[] asByteArray(final Readable content) throws IOException
    {
        // The whole content is gathered into one String before it is encoded, so it is all held in
        // memory twice.
        return asByteArray(asString(content));
    }

    @Override
    public byte[] asByteArray(final ReadableByteChannel content) throws IOException
    {
        // Reading the wrapped stream reads the channel itself, so the channel is left at its end
        // afterwards.
        return asByteArray(Channels.newInputStream(content));
    }

    @Override
    public SeekableByteChannel asByteChannel(final byte[] content)
    {
        return new ByteArrayChannel(content);
    }

    @Override
    public InputStream asInputStream(final byte[] content)
    {
        return new ByteArrayInputStream(content);
    }

    @Override
    public InputStream asInputStream(final CharSequence text)
    {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String asString(final InputStream content) throws IOException
    {
        return new String(asByteArray(content), StandardCharsets.UTF_8);
    }

    @Override
    public String asString(final Readable content) throws IOException
    {
        final StringBuilder text = new StringBuilder();
        copy(content, text);
        return text.toString();
    }

    @Override
    public long copy(final InputStream from, final OutputStream to) throws IOException
    {
        return from.transferTo(to);
    }

    @Override
    public long copy(final Readable from, final Appendable to) throws IOException
    {
        final CharBuffer buffer = CharBuffer.allocate(BUFFER_SIZE);
        long total = 0;
        // The loop stops only when read returns -1. A read of 0 just appends nothing and tries
        // again.
        for (int read = from.read(buffer); read >= 0; read = from.read(buffer))
        {
            // Flip makes the characters just read the readable region; without it, append would
            // take the unfilled rest of the buffer instead.
            buffer.flip();
            to.append(buffer);
            total += read;
            // Clear resets the buffer so the next read fills it from the start.
            buffer.clear();
        }
        return total;
    }

    @Override
    public long copy(final ReadableByteChannel from, final WritableByteChannel to) throws IOException
    {
        final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        long total = 0;
        for (int read = from.read(buffer); read >= 0; read = from.read(buffer))
        {
            buffer.flip();
            // A write may take fewer bytes than remain, so it is repeated until the buffer is
            // drained. The total counts the bytes written.
            while (buffer.hasRemaining())
            {
                total += to.write(buffer);
            }
            buffer.clear();
        }
        return total;
    }

    @Override
    public InputStream emptyStream()
    {
        // Each call returns a new object; isEmptyStream recognises only streams made here, by
        // their type.
        return new EmptyStream();
    }

    @Override
    public boolean isEmptyStream(final InputStream stream)
    {
        return stream instanceof EmptyStream;
    }

    @Override
    public OutputStream nullStream()
    {
        return OutputStream.nullOutputStream();
    }

    @Override
    public InputStream uncloseable(final InputStream in)
    {
        // Close is swallowed so that a try-with-resources block on the wrapper leaves the caller's
        // stream open. Reads go through to the wrapped stream.
        return new FilterInputStream(in)
        {
            @Override
            public void close()
            {
                // the wrapped stream stays open
            }
        };
    }

    /**
     * The marker type of {@link #emptyStream()}.
     */
    private static final class EmptyStream extends InputStream
    {
        @Override
        public int read()
        {
            return -1;
        }
    }

    /**
     * A read only channel over a byte array.
     */
    private static final class ByteArrayChannel implements SeekableByteChannel
    {
        /**
         * The array is kept as given, not copied, so later changes to it show through reads.
         */
        private ByteArrayChannel(final byte[] content)
        {
            this.content = content;
        }

        @Override
        public void close()
        {
            open = false;
        }

        @Override
        public boolean isOpen()
        {
            return open;
        }

        @Override
        public long position() throws IOException
        {
            ensureOpen();
            return position;
        }

        @Override
        public SeekableByteChannel position(final long newPosition) throws IOException
        {
            ensureOpen();
            if (newPosition < 0)
            {
                throw new IllegalArgumentException("negative position: " + newPosition);
            }
            // Positions beyond int range are capped at Integer.MAX_VALUE. Any position at or past
            // the end makes the next read return -1.
            position = (int) Math.min(newPosition, Integer.MAX_VALUE);
            return this;
        }

        @Override
        public int read(final ByteBuffer dst) throws IOException
        {
            ensureOpen();
            if (position >= content.length)
            {
                return -1;
            }
            // For example, with 100 bytes free in dst, a 10 byte array and position 4, count is 6;
            // position becomes 10 and the next read returns -1.
            final int count = Math.min(dst.remaining(), content.length - position);
            dst.put(content, position, count);
            position += count;
            return count;
        }

        @Override
        public long size() throws IOException
        {
            ensureOpen();
            return content.length;
        }

        @Override
        public SeekableByteChannel truncate(final long size)
        {
            // Truncate and write throw whether or not the channel is open, since the channel is
            // read only.
            throw new NonWritableChannelException();
        }

        @Override
        public int write(final ByteBuffer src)
        {
            throw new NonWritableChannelException();
        }

        /**
         * Called first by position, read and size, so they fail once close has run.
         */
        private void ensureOpen() throws ClosedChannelException
        {
            if (!open)
            {
                throw new ClosedChannelException();
            }
        }

        private final byte[] content;
        /**
         * Close sets this to false and nothing sets it back, so a closed channel stays closed.
         */
        private boolean open = true;
        private int position;
    }

    /**
     * The number of chars or bytes moved per read in the two buffered copy methods.
     */
    private static final int BUFFER_SIZE = 8192;

    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();
}
