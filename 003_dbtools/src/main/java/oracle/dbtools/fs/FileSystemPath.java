package oracle.dbtools.fs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The location of a node within a file system tree, as the names leading to it from the root.
 */
public final class FileSystemPath
{
    /**
     * Builds a path from another.
     */
    public static final class Builder
    {
        private Builder(final List<String> names)
        {
            // Copied so that pushing never changes the path the builder came from.
            this.names = new ArrayList<>(names);
        }

        public FileSystemPath build()
        {
            return new FileSystemPath(names);
        }

        /**
         * Goes down into the named child.
         */
        public Builder push(final String name)
        {
            names.add(name);
            return this;
        }

        private final List<String> names;
    }

    private FileSystemPath(final List<String> names)
    {
        // Copied again so a builder can keep pushing after build without changing paths it already
        // built.
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
    }

    /**
     * The path of the root of a tree.
     */
    public static FileSystemPath root()
    {
        return ROOT;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Paths are equal when their names are, whichever builder made them.
        return obj instanceof FileSystemPath && names.equals(((FileSystemPath) obj).names);
    }

    @Override
    public int hashCode()
    {
        return names.hashCode();
    }

    public Builder modify()
    {
        return new Builder(names);
    }

    /**
     * The names joined by '/', starting with '/'.
     */
    @Override
    public String toString()
    {
        // The root prints as "/", and a path of a then b prints as "/a/b".
        return "/" + String.join("/", names);
    }

    private final List<String> names;

    private static final FileSystemPath ROOT = new FileSystemPath(Collections.<String>emptyList());
}
