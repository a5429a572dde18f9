package oracle.dbtools.cmdline.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A text stream for use in the console.
 *
 * The point-of-contact with the user. Output going to the user
 * interface is conducted through this abstraction.
 */
public interface CommandConsoleOutput extends Closeable {
    /**
     * Writes the supplied text as is.
     *
     * @param text
     *            textual element to be written
     * @return a reference to this object
     * @throws IOException
     *             I/O error
     */
    CommandConsoleOutput print(String text) throws IOException;

    /**
     * Writes the supplied text followed by a newline character ('\n').
     *
     * @param text
     *            textual element to be written
     * @return a reference to this object
     * @throws IOException
     *             I/O error
     */
    default CommandConsoleOutput println(String text) throws IOException {
        // Text and newline go out in a single print call. The newline is always '\n', never the
        // platform separator.
        StringBuilder b = new StringBuilder();
        b.append(text);
        b.append('\n');
        return print(b.toString());
    }
}
