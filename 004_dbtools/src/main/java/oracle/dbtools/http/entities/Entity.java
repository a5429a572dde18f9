package oracle.dbtools.http.entities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP entity: headers and a body. Closing the entity releases its body.
 */
public interface Entity extends Closeable
{
    /**
     * The body.
     */
    InputStream body() throws IOException;

    /**
     * The headers.
     */
    EntityHeaders headers();
}
