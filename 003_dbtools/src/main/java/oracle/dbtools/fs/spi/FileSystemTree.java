package oracle.dbtools.fs.spi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import oracle.dbtools.fs.FileSystemPath;

/**
 * A directory of an in-memory file system tree, holding named files and directories. Changes are
 * made through {@link #modify()}, which builds a new tree; paths given to the builder are '/'
 * separated and relative to this directory.
 */
public interface FileSystemTree extends FileSystemNode, Closeable
{
    /**
     * Builds a changed tree.
     */
    interface Builder
    {
        FileSystemTree build();

        /**
         * Removes everything.
         */
        Builder clear();

        /**
         * Adds a file with the text (as UTF-8); its parent directory must exist and the name must
         * be free.
         */
        Builder create(String path, CharSequence content) throws IOException;

        /**
         * Adds the node; its parent directory must exist and the name must be free.
         */
        Builder create(String path, FileSystemNode node) throws IOException;

        /**
         * The stream is read as the new file's content, under the same rules as the other create
         * methods.
         */
        Builder create(String path, InputStream content) throws IOException;

        /**
         * Removes the node, if present.
         */
        Builder delete(String path) throws IOException;

        /**
         * Adds the directory and any missing parent directories.
         */
        Builder mkdirs(String path) throws IOException;

        /**
         * Replaces the content of an existing file with the text (as UTF-8).
         */
        Builder update(String path, CharSequence content) throws IOException;

        /**
         * Replaces an existing node.
         */
        Builder update(String path, FileSystemNode node) throws IOException;

        /**
         * The stream is read as the new content, and the file must already exist.
         */
        Builder update(String path, InputStream content) throws IOException;
    }

    /**
     * Changes apply only to the tree that build returns.
     */
    Builder modify();

    /**
     * Tree paths are FileSystemPath values relative to this directory, unlike the builder's '/'
     * separated text.
     */
    SeekableByteChannel newByteChannel(FileSystemPath path) throws IOException;

    /**
     * Lists the directory at the path, keeping only entries that the filter accepts.
     */
    DirectoryStream<Path> newDirectoryStream(FileSystemPath path, DirectoryStream.Filter<? super Path> filter)
            throws IOException;

    BasicFileAttributes readAttributes(FileSystemPath path) throws IOException;
}
