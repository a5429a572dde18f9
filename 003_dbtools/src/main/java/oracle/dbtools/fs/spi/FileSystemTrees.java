package oracle.dbtools.fs.spi;

/**
 * Makes the nodes of in-memory file system trees.
 */
public interface FileSystemTrees
{
    /**
     * A builder of a new file, created now.
     */
    FileSystemFile.Builder fileBuilder();

    /**
     * A builder of a new, empty directory, created now.
     */
    FileSystemTree.Builder treeBuilder();
}
