package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import oracle.dbtools.common.di.FallbackLog;

/**
 * File helpers taking either {@link File}s or {@link Path}s. Streams are unbuffered; text is
 * UTF-8. Writing a file creates its missing parent folders.
 */
public final class Files
{
    private Files()
    {
    }

    /**
     * Deletes the file, or the folder with everything in it, as far as it can: a missing file is
     * not an error, and what cannot be deleted is logged and left in place.
     */
    public static void delete(final File file)
    {
        if (file != null)
        {
            delete(file.toPath());
        }
    }

    /**
     * Deletes the file, or the folder with everything in it, as far as it can: a missing file is
     * not an error, and what cannot be deleted is logged and left in place.
     */
    public static void delete(final Path path)
    {
        // NOFOLLOW_LINKS makes a dangling symbolic link count as existing, so it is still removed.
        if (path == null || !java.nio.file.Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS))
        {
            return;
        }
        try
        {
            // walkFileTree does not follow links by default, so a link is deleted as itself and
            // the folder it points to is left alone.
            java.nio.file.Files.walkFileTree(path, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult postVisitDirectory(final Path dir, final IOException e)
                {
                    // Runs after the folder's contents were visited. If something in it could not
                    // be deleted, this deletion fails and is logged.
                    deleteQuietly(dir);
                    // Carrying on after each failure deletes as much as possible.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
                {
                    deleteQuietly(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException e)
                {
                    // An entry whose attributes could not be read is still deleted if it can be.
                    deleteQuietly(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (final IOException e)
        {
            // Only reached when the walk itself throws. Failures on single entries are logged by
            // deleteQuietly.
            FallbackLog.log().warning("Could not delete: " + path.toAbsolutePath());
            FallbackLog.log().fine(e);
        }
    }

    public static boolean exists(final File file)
    {
        return file != null && file.exists();
    }

    public static boolean exists(final Path path)
    {
        // This follows links, unlike delete, so a dangling link counts as missing here.
        return path != null && java.nio.file.Files.exists(path);
    }

    public static File file(final File parent, final String child)
    {
        return new File(parent, child);
    }

    public static File file(final String path)
    {
        return new File(path);
    }

    public static File file(final String parent, final String child)
    {
        return new File(parent, child);
    }

    /**
     * The file of a {@code file:} URI.
     */
    public static File file(final URI uri)
    {
        // Paths.get(uri) throws IllegalArgumentException or FileSystemNotFoundException for a URI
        // that is not a file: URI.
        return Paths.get(uri).toFile();
    }

    public static InputStream inputStream(final File file) throws IOException
    {
        return inputStream(file.toPath());
    }

    public static InputStream inputStream(final Path path) throws IOException
    {
        return java.nio.file.Files.newInputStream(path);
    }

    /**
     * The time the file was last modified, in milliseconds since the epoch.
     */
    public static long lastModified(final File file) throws IOException
    {
        return lastModified(file.toPath());
    }

    /**
     * The time the file was last modified, in milliseconds since the epoch.
     */
    public static long lastModified(final Path path) throws IOException
    {
        // This follows links, giving the time of the target.
        return java.nio.file.Files.getLastModifiedTime(path).toMillis();
    }

    /**
     * Creates the folder and any missing parent folders.
     */
    public static void mkdirs(final File folder) throws IOException
    {
        mkdirs(folder.toPath());
    }

    /**
     * Creates the folder and any missing parent folders.
     */
    public static void mkdirs(final Path folder) throws IOException
    {
        java.nio.file.Files.createDirectories(folder);
    }

    public static OutputStream outputStream(final File file) throws IOException
    {
        return outputStream(file.toPath());
    }

    /**
     * Creates or replaces the file.
     */
    public static OutputStream outputStream(final Path path) throws IOException
    {
        // With no options the file is created, or truncated when it exists.
        return java.nio.file.Files.newOutputStream(withParent(path));
    }

    public static Reader reader(final File file) throws IOException
    {
        return reader(file.toPath());
    }

    public static Reader reader(final Path path) throws IOException
    {
        // Bytes that are not valid UTF-8 make reading throw MalformedInputException instead of
        // being replaced.
        return java.nio.file.Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }

    public static Writer writer(final File file) throws IOException
    {
        return writer(file.toPath());
    }

    /**
     * Creates or replaces the file.
     */
    public static Writer writer(final Path path) throws IOException
    {
        return java.nio.file.Files.newBufferedWriter(withParent(path), StandardCharsets.UTF_8);
    }

    /**
     * Creates the missing parent folders of the path and returns the path.
     */
    private static Path withParent(final Path path) throws IOException
    {
        // Made absolute first because a relative path such as "a.txt" has no parent; its parent is
        // then the working folder.
        final Path parent = path.toAbsolutePath().getParent();
        if (parent != null)
        {
            // Folders that already exist are left as they are.
            java.nio.file.Files.createDirectories(parent);
        }
        return path;
    }

    private static void deleteQuietly(final Path path)
    {
        try
        {
            // deleteIfExists means a file removed since the walk saw it is no error. A folder that
            // is not empty throws, and the failure is logged.
            java.nio.file.Files.deleteIfExists(path);
        }
        catch (final IOException e)
        {
            FallbackLog.log().warning("Could not delete: " + path.toAbsolutePath());
            FallbackLog.log().fine(e);
        }
    }
}
