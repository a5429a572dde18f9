package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * The response handed down the filter chain. Status, headers and the start of the body are held
 * until the response commits (when flushed or when the buffer fills), so filters can still rewrite
 * the headers and error pages can still replace the response. On commit the headers, less the
 * internal ones, are written to the container's response and the body follows.
 */
public class NormalizedServletResponse extends SyntheticHttpResponse
{
    NormalizedServletResponse(HttpServletRequest request, ContentTypes contentTypes, HttpServletResponse delegate)
    {
        super(request, contentTypes);
        this.delegate = delegate;
    }

    @Override
    public void flushBuffer() throws IOException
    {
        // The base class flushes the held response first, then the container's own buffer is
        // flushed.
        super.flushBuffer();
        delegate.flushBuffer();
    }

    @Override
    protected void commit(int status, EntityHeaders headers) throws IOException
    {
        // The status is set before any header or body byte reaches the container.
        delegate.setStatus(status);
        for (Map.Entry<CharSequence, String> header : headers.entries())
        {
            String name = header.getKey().toString();
            if (InternalHeaders.isInternalHeader(name))
            {
                // Internal headers stay within the program and are never sent to the client.
                continue;
            }
            if ("Content-Type".equalsIgnoreCase(name))
            {
                // setContentType replaces the type where addHeader would add a second one, so only
                // one is sent.
                delegate.setContentType(header.getValue());
            }
            else
            {
                delegate.addHeader(name, header.getValue());
            }
        }
        byte[] buffered = takeBuffered();
        // With nothing held, the container's output stream is not fetched here.
        if (buffered.length > 0)
        {
            output().write(buffered);
        }
    }

    @Override
    protected void writeBuffered(byte[] bytes, int offset, int length) throws IOException
    {
        super.writeBuffered(bytes, offset, length);
        // Commits only once the held bytes exceed the buffer size. Exactly a full buffer is still
        // held.
        if (buffered() > getBufferSize())
        {
            commitResponse();
        }
    }

    @Override
    protected void writeCommitted(byte[] bytes, int offset, int length) throws IOException
    {
        output().write(bytes, offset, length);
    }

    private ServletOutputStream output() throws IOException
    {
        if (output == null)
        {
            // Fetched on first use and kept, so every write goes to the same stream.
            output = delegate.getOutputStream();
        }
        return output;
    }

    private final HttpServletResponse delegate;
    private ServletOutputStream output;
}
