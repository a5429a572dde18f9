package oracle.dbtools.plugin.api.json;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Makes JSON readers and writers.
 */
public interface JSONStreams
{
    /**
     * A reader of the JSON document in a stream (UTF-8, UTF-16 or UTF-32).
     *
     * @param in the stream
     * @return the reader
     */
    JSONReader jsonReader(InputStream in);

    /**
     * A reader of the JSON document in a character stream.
     *
     * @param in the characters
     * @return the reader
     */
    JSONReader jsonReader(Reader in);

    /**
     * A writer that appends JSON text.
     *
     * @param out where to write
     * @return the writer
     */
    JSONWriter jsonWriter(Appendable out);

    /**
     * A writer of UTF-8 JSON text to a stream.
     *
     * @param out where to write
     * @return the writer
     */
    JSONWriter jsonWriter(OutputStream out);
}
