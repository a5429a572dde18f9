package oracle.dbtools.http.resources;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A line of a {@code .rules} file: a path pattern, whether matching resources are hidden, and the
 * privilege needed to read them. In the pattern {@code *} stands for any text within a path
 * segment and {@code **} for any text at all; a pattern ending in {@code /} covers everything in
 * that folder.
 */
class ContentRule
{
    ContentRule(String pattern, boolean ignore, String privilege)
    {
        this.pattern = pattern;
        this.ignore = ignore;
        this.privilege = privilege;
        // Compiled once here. Every character other than '*' is quoted, so no pattern text can
        // make this fail.
        this.regex = Pattern.compile(regex(pattern));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ContentRule))
        {
            return false;
        }
        ContentRule other = (ContentRule) obj;
        // The compiled regex is left out because it is derived from the pattern.
        return pattern.equals(other.pattern) && ignore == other.ignore && Objects.equals(privilege, other.privilege);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(pattern, ignore, privilege);
    }

    /**
     * True when matching resources are not served at all.
     */
    boolean ignore()
    {
        return ignore;
    }

    /**
     * True when the path, relative to the served folder, matches the pattern.
     */
    boolean matches(String path)
    {
        // A null path matches as an empty one. Leading slashes are stripped, as in the pattern, so
        // "/a/b" and "a/b" match alike.
        String relative = path == null ? "" : path;
        while (relative.startsWith("/"))
        {
            relative = relative.substring(1);
        }
        return regex.matcher(relative).matches();
    }

    /**
     * The name of the privilege needed to read matching resources, or null.
     */
    String privilege()
    {
        return privilege;
    }

    @Override
    public String toString()
    {
        return "ContentRule [pattern=" + pattern + ", ignore=" + ignore + ", privilege=" + privilege + "]";
    }

    private static String regex(String pattern)
    {
        String text = pattern;
        while (text.startsWith("/"))
        {
            text = text.substring(1);
        }
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '*')
            {
                // "**" becomes ".*" and can cross '/', while a single '*' becomes "[^/]*" and
                // stays within a segment. For example, "*.js" matches "app.js" but not
                // "lib/app.js".
                if (i + 1 < text.length() && text.charAt(i + 1) == '*')
                {
                    b.append(".*");
                    i += 2;
                    continue;
                }
                b.append("[^/]*");
            }
            else
            {
                // Each other character is quoted, so characters such as '.' only match themselves.
                b.append(Pattern.quote(Character.toString(c)));
            }
            ++i;
        }
        // A trailing '/' adds ".*", so "docs/" matches "docs/a/b.html". An empty pattern, or one
        // of slashes only, matches every path.
        if (text.endsWith("/") || text.isEmpty())
        {
            b.append(".*");
        }
        return b.toString();
    }

    private final boolean ignore;
    private final String pattern;
    private final String privilege;
    private final Pattern regex;
}
