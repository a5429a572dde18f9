package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named piece of content, such as a file or a class path resource.
 */
public interface Resource
{
    /**
     * Opens the content; the caller closes the stream.
     */
    InputStream inputStream() throws IOException;

    /**
     * The path of the resource within the {@link Resources} it came from, with '/' separators.
     */
    String path();
}
