package oracle.dbtools.plugin.api.json;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Pull reader over a JSON document: each call to {@link #next()} gives the next {@link JSONToken}
 * in document order. A malformed document makes {@code hasNext} or {@code next} throw
 * {@link IllegalStateException}. Closing the reader closes the underlying stream.
 */
public interface JSONReader extends Iterator<JSONToken>, Closeable
{
}
