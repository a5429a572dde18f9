package oracle.dbtools.common.uri;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The context path a web application is deployed at, e.g. {@code /rest} ({@code ""} for the root
 * context). Several applications may share one configuration folder: an application finds its own
 * configuration in the sub-folder named after its context path (e.g. {@code <conf>/rest}), when
 * that sub-folder holds a configuration, and otherwise in the folder itself.
 */
public final class ContextPath
{
    /**
     * The path is not checked for null; equals, hashCode and resolve all dereference it.
     */
    ContextPath(final String path)
    {
        this.path = path;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof ContextPath && path.equals(((ContextPath) obj).path);
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    /**
     * The configuration folder of this context within the given configuration folder.
     */
    public Path resolve(final Path configurationFolder)
    {
        Objects.requireNonNull(configurationFolder);
        // One leading slash is dropped: "/rest" gives "rest".
        final String name = path.startsWith("/") ? path.substring(1) : path;
        // The root context, and any path of more than one segment (with either slash), use the
        // shared folder itself.
        if (name.isEmpty() || name.contains("/") || name.contains("\\"))
        {
            return configurationFolder;
        }
        final Path specific = configurationFolder.resolve(name);
        // The sub-folder counts only when it holds a "global" folder or a "defaults.xml" file; an
        // empty folder with the context's name is ignored.
        if (Files.isDirectory(specific.resolve(GLOBAL_FOLDER)) || Files.isRegularFile(specific.resolve(LEGACY_SETTINGS)))
        {
            return specific;
        }
        return configurationFolder;
    }

    /**
     * The context path, e.g. {@code /rest}.
     */
    @Override
    public String toString()
    {
        return path;
    }

    private final String path;

    private static final String GLOBAL_FOLDER = "global";

    private static final String LEGACY_SETTINGS = "defaults.xml";
}
