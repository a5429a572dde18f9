/*
 * Holds a body stream and headers as given; close() closes the stream.
 */
package oracle.dbtools.http.entities;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entity over a body stream; the stream is read once.
 */
class EntityImpl implements Entity
{
    EntityImpl(InputStream body, EntityHeaders headers)
    {
        this.body = body;
        this.headers = headers;
    }

    @Override
    public InputStream body() throws IOException
    {
        // The same stream is returned on each call, so a second reader continues where the first
        // stopped.
        return body;
    }

    @Override
    public void close() throws IOException
    {
        // With no body, closing does nothing.
        if (body != null)
        {
            body.close();
        }
    }

    @Override
    public EntityHeaders headers()
    {
        return headers;
    }

    @Override
    public String toString()
    {
        // The body is left out, so printing never touches the stream.
        return "EntityImpl [headers=" + headers + "]";
    }

    private final InputStream body;
    private final EntityHeaders headers;
}
