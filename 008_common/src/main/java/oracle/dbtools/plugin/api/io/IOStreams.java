package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Operations on byte and character streams. Text is encoded and decoded as UTF-8.
 */
public interface IOStreams
{
    /**
     * The UTF-8 bytes of the text.
     */
    byte[] asByteArray(CharSequence text) throws IOException;

    /**
     * Reads the stream to its end.
     */
    byte[] asByteArray(InputStream content) throws IOException;

    /**
     * Reads the characters to their end, as UTF-8 bytes.
     */
    byte[] asByteArray(Readable content) throws IOException;

    /**
     * Reads the channel to its end.
     */
    byte[] asByteArray(ReadableByteChannel content) throws IOException;

    /**
     * A read only channel over the bytes.
     */
    SeekableByteChannel asByteChannel(byte[] content);

    /**
     * A stream over the bytes.
     */
    InputStream asInputStream(byte[] content);

    /**
     * A stream over the UTF-8 bytes of the text.
     */
    InputStream asInputStream(CharSequence text);

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    String asString(InputStream content) throws IOException;

    /**
     * Reads the characters to their end.
     */
    String asString(Readable content) throws IOException;

    /**
     * Copies the stream to its end, returning the number of bytes copied.
     */
    long copy(InputStream from, OutputStream to) throws IOException;

    /**
     * Copies the characters to their end, returning the number of characters copied.
     */
    long copy(Readable from, Appendable to) throws IOException;

    /**
     * Copies the channel to its end, returning the number of bytes copied.
     */
    long copy(ReadableByteChannel from, WritableByteChannel to) throws IOException;

    /**
     * A stream with no content.
     */
    InputStream emptyStream();

    /**
     * Whether the stream is one returned by {@link #emptyStream()}.
     */
    boolean isEmptyStream(InputStream stream);

    /**
     * A stream that discards everything written to it.
     */
    OutputStream nullStream();

    /**
     * A view of the stream that ignores {@code close()}.
     */
    InputStream uncloseable(InputStream in);
}
