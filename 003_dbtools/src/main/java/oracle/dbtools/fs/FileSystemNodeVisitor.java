package oracle.dbtools.fs;

import oracle.dbtools.fs.spi.FileSystemNode;
import oracle.dbtools.fs.spi.FileSystemTree;

/**
 * Visits the nodes of a file system tree; returning false from a visit stops the walk.
 */
public interface FileSystemNodeVisitor
{
    /**
     * Visits a child node of a directory being walked.
     */
    boolean visitNode(FileSystemPath path, FileSystemNode node);

    /**
     * Visits a directory before its children.
     *
     * @return false to skip its children and stop the walk
     */
    boolean visitTree(FileSystemPath path, FileSystemTree tree);
}
