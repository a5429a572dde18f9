package oracle.dbtools.fs.spi;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A node of an in-memory file system tree: a file or a directory.
 */
public interface FileSystemNode
{
    /**
     * The kinds of node.
     */
    enum Type
    {
        DIRECTORY, FILE
    }

    /**
     * Attributes of this node itself; a tree reads a descendant's attributes by path.
     */
    BasicFileAttributes readAttributes() throws IOException;

    Type type();
}
