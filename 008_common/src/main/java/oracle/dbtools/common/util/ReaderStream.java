package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * An {@link InputStream} of the bytes of the characters a {@link Reader} gives, in a charset. The
 * characters are read and encoded as the bytes are asked for; closing the stream closes the reader.
 */
public final class ReaderStream extends InputStream
{
    private ReaderStream(Reader reader, Charset charset)
    {
        this.reader = reader;
        this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.chars = CharBuffer.allocate(BUFFER_SIZE);
        this.chars.flip();
        this.bytes = ByteBuffer.allocate((int) Math.ceil(BUFFER_SIZE * encoder.maxBytesPerChar()) + 16);
        this.bytes.flip();
    }

    /**
     * @param reader the characters
     * @param charset the charset to encode them in
     * @return the stream of their bytes
     */
    public static InputStream stream(Reader reader, Charset charset)
    {
        return new ReaderStream(reader, charset);
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (length == 0)
        {
            return 0;
        }
        while (!bytes.hasRemaining())
        {
            if (!fill())
            {
                return -1;
            }
        }
        int count = Math.min(length, bytes.remaining());
        bytes.get(buffer, offset, count);
        return count;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    /**
     * Encodes more characters into the byte buffer.
     *
     * @return false once every character has been encoded and flushed
     */
    private boolean fill() throws IOException
    {
        if (flushed)
        {
            return false;
        }
        bytes.clear();
        if (!endOfInput && chars.remaining() < 2)
        {
            chars.compact();
            int count = reader.read(chars);
            chars.flip();
            if (count < 0)
            {
                endOfInput = true;
            }
        }
        CoderResult result = encoder.encode(chars, bytes, endOfInput);
        if (result.isError())
        {
            result.throwException();
        }
        if (endOfInput && !chars.hasRemaining())
        {
            encoder.flush(bytes);
            flushed = true;
        }
        bytes.flip();
        return bytes.hasRemaining() || !flushed;
    }

    private static final int BUFFER_SIZE = 8192;

    private final ByteBuffer bytes;
    private final CharBuffer chars;
    private final CharsetEncoder encoder;
    private boolean endOfInput;
    private boolean flushed;
    private final Reader reader;
}
