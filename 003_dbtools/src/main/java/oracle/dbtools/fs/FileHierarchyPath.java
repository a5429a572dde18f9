package oracle.dbtools.fs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A '/' separated path within a file system tree, relative to the tree's root: empty and '.'
 * names are dropped, so {@code "/a//b/"} is {@code a/b} and {@code ""} is the root itself.
 */
final class FileHierarchyPath
{
    private FileHierarchyPath(final List<String> names)
    {
        // The list is wrapped, not copied. Every caller here passes a list that nothing else
        // holds.
        this.names = Collections.unmodifiableList(names);
    }

    /**
     * Parses the text.
     *
     * @throws IllegalArgumentException
     *             if a name is {@code ..}
     */
    static FileHierarchyPath path(final String text)
    {
        final List<String> names = new ArrayList<>();
        if (text != null)
        {
            // split drops trailing empty strings, and "" yields a single empty name, so "" and "/"
            // both end up as the root.
            for (final String name : text.split("/"))
            {
                if (name.isEmpty() || ".".equals(name))
                {
                    continue;
                }
                // A '..' is refused rather than resolved, so a parsed path never leaves the tree's
                // root.
                if ("..".equals(name))
                {
                    throw new IllegalArgumentException("Paths may not climb up the tree: " + text);
                }
                names.add(name);
            }
        }
        return new FileHierarchyPath(names);
    }

    /**
     * The last name, as a path; the root's is itself.
     */
    FileHierarchyPath getFileName()
    {
        // For a/b/c this is c.
        return names.isEmpty() ? this : getName(names.size() - 1);
    }

    /**
     * The name at the index (0 being nearest the root), as a path.
     */
    FileHierarchyPath getName(final int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to getNameCount() - 1.
        return new FileHierarchyPath(Collections.singletonList(names.get(index)));
    }

    int getNameCount()
    {
        return names.size();
    }

    /**
     * Whether the path is the root.
     */
    boolean isEmpty()
    {
        return names.isEmpty();
    }

    /**
     * The names from the begin index (inclusive) to the end index (exclusive).
     */
    FileHierarchyPath subpath(final int begin, final int end)
    {
        // Copied so the new path does not keep this path's whole list alive.
        return new FileHierarchyPath(new ArrayList<>(names.subList(begin, end)));
    }

    @Override
    public String toString()
    {
        return String.join("/", names);
    }

    private final List<String> names;
}
