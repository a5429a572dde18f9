package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A view of part of another {@link Resources}: the resources under a base folder, found by their
 * path relative to that folder. Paths that would climb out of the base folder find nothing.
 */
public final class ResourcesContainer implements Resources
{
    /**
     * Builds a {@link ResourcesContainer}.
     */
    public static final class Builder
    {
        private Builder(final Resources resources)
        {
            this.resources = resources;
        }

        /**
         * The folder, relative to the wrapped resources, whose content is exposed.
         */
        public Builder base(final String base)
        {
            // A null base means the root of the wrapped resources. "web/./css/" becomes "web/css",
            // and "../x" is refused.
            final String normalized = normalize(base == null ? "" : base);
            if (normalized == null)
            {
                throw new IllegalArgumentException("The base folder must lie within the resources: " + base);
            }
            this.base = normalized;
            return this;
        }

        public Resources build()
        {
            return new ResourcesContainer(resources, base);
        }

        private String base = "";
        private final Resources resources;
    }

    private ResourcesContainer(final Resources resources, final String base)
    {
        this.resources = resources;
        this.base = base;
    }

    public static Builder builder(final Resources resources)
    {
        return new Builder(resources);
    }

    @Override
    public Resource get(final Object path)
    {
        if (path == null)
        {
            return null;
        }
        // A path that climbs above the base, such as "../x", finds nothing rather than reaching
        // outside it.
        final String relative = normalize(path.toString());
        if (relative == null)
        {
            return null;
        }
        // With base "web", "/css//a.css" is looked up as "web/css/a.css". An empty base leaves the
        // path unchanged.
        final String full = base.isEmpty() ? relative : base + "/" + relative;
        final Resource resource = resources.get(full);
        if (resource == null)
        {
            return null;
        }
        return new Resource()
        {
            @Override
            public InputStream inputStream() throws IOException
            {
                return resource.inputStream();
            }

            @Override
            public String path()
            {
                // The path is relative to the base, so the example above gives "css/a.css".
                return relative;
            }

            @Override
            public String toString()
            {
                return resource.toString();
            }
        };
    }

    @Override
    public String toString()
    {
        return "ResourcesContainer [base=" + base + ", resources=" + resources + "]";
    }

    /**
     * The path without leading, trailing or doubled '/' and without '.' segments; null when a
     * '..' segment would leave the folder.
     */
    private static String normalize(final String path)
    {
        final StringBuilder b = new StringBuilder();
        int depth = 0;
        // Backslashes count as separators too, so "a\\b" equals "a/b".
        for (final String segment : path.replace('\\', '/').split("/"))
        {
            if (segment.isEmpty() || ".".equals(segment))
            {
                continue;
            }
            if ("..".equals(segment))
            {
                // depth counts the segments kept so far. A ".." with nothing left to drop would
                // leave the folder.
                if (depth == 0)
                {
                    return null;
                }
                // This drops the last kept segment, so "a/b" becomes "a". With one segment,
                // lastIndexOf is -1 and max makes it 0, which empties the builder. So "a/../b"
                // gives "b" and "a/../../b" gives null.
                b.setLength(Math.max(0, b.lastIndexOf("/")));
                depth--;
                continue;
            }
            if (b.length() > 0)
            {
                b.append('/');
            }
            b.append(segment);
            depth++;
        }
        return b.toString();
    }

    private final String base;
    private final Resources resources;
}
