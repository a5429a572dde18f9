/*
 * Adapts a plain InputStream to the ServletInputStream contract for blocking reads only. Reading,
 * available and close pass straight through to the wrapped stream, and the first read that returns
 * -1 sets the finished flag that isFinished reports. isReady always answers true because each read
 * blocks, and registering a read listener is refused. servletStream returns its argument unchanged
 * when it is already a servlet stream, so wrappers are never stacked.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A servlet input stream reading from any input stream.
 */
final class ServletInStream extends ServletInputStream
{
    private ServletInStream(InputStream in)
    {
        this.in = in;
    }

    @Override
    public int available() throws IOException
    {
        return in.available();
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    @Override
    public boolean isFinished()
    {
        return finished;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public int read() throws IOException
    {
        int c = in.read();
        if (c == -1)
        {
            // The flag is set once end of stream is seen and nothing clears it.
            finished = true;
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int count = in.read(b, off, len);
        if (count == -1)
        {
            // A count of 0, as from a zero-length request, does not mark the stream finished; only
            // -1 does.
            finished = true;
        }
        return count;
    }

    @Override
    public void setReadListener(ReadListener readListener)
    {
        throw new IllegalStateException("Non-blocking reads are not supported");
    }

    @Override
    public String toString()
    {
        return "ServletInStream [in=" + in + "]";
    }

    /**
     * The stream itself when it is already a servlet input stream.
     */
    static ServletInputStream servletStream(InputStream in)
    {
        if (in instanceof ServletInputStream)
        {
            return (ServletInputStream) in;
        }
        return new ServletInStream(in);
    }

    private boolean finished;
    private final InputStream in;
}
