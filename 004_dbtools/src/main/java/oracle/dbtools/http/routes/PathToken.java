package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.util.Iterables;

/**
 * One element of a route pattern: a literal path segment, a path separator, a glob, or a named
 * parameter standing for one or more path segments.
 */
public final class PathToken
{
    /**
     * The kinds of token.
     */
    public enum Type
    {
        LITERAL, SEPARATOR, GLOB, PARAMETER, COMPOUND_PARAMETER
    }

    private PathToken(Type type, String text, List<String> names, RoutePattern.ParameterModifier modifier)
    {
        this.type = type;
        this.text = text;
        this.names = names;
        this.modifier = modifier;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof PathToken))
        {
            return false;
        }
        PathToken other = (PathToken) obj;
        // names is never null, since every constructor call passes a list.
        return type == other.type && modifier == other.modifier && Objects.equals(text, other.text) && names.equals(other.names);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, text, names, modifier);
    }

    /**
     * Matches the token against the raw path from the offset.
     *
     * @return the offset after the text matched, or -1 when the token does not match there
     */
    public int matches(String path, int offset)
    {
        // An offset outside the path gives no match instead of an exception.
        if (offset < 0 || offset > path.length())
        {
            return -1;
        }
        switch (type)
        {
            case LITERAL:
                // This matches a prefix, not a whole segment. For example, "emp" matches
                // "employees" at 0 and returns 3, so the next token must reject the rest.
                return path.startsWith(text, offset) ? offset + text.length() : -1;
            case SEPARATOR:
                // A separator needs a '/' at the offset; at the end of the path it fails.
                return offset < path.length() && path.charAt(offset) == '/' ? offset + 1 : -1;
            case GLOB:
                // A glob takes the rest of the path, even when nothing is left.
                return path.length();
            default:
                int end;
                // An eager parameter takes the rest of the path, including further separators.
                if (RoutePattern.ParameterModifier.EAGER == modifier)
                {
                    end = path.length();
                }
                else
                {
                    // Otherwise the parameter stops at the next '/'. For example, "emp/7/x" from
                    // offset 4 gives 5. A compound parameter is matched the same way, as one
                    // segment.
                    end = path.indexOf('/', offset);
                    if (end == -1)
                    {
                        end = path.length();
                    }
                }
                // An empty match is allowed only for an optional parameter, so ":id" fails on
                // "emp//x" at offset 4.
                if (end == offset && RoutePattern.ParameterModifier.OPTIONAL != modifier)
                {
                    return -1;
                }
                return end;
        }
    }

    /**
     * The modifier of a parameter, null for a plain parameter and for other tokens.
     */
    public RoutePattern.ParameterModifier modifier()
    {
        return modifier;
    }

    /**
     * The name of a parameter; for a compound parameter, its names joined by commas; null for
     * other tokens.
     */
    public String name()
    {
        // For a compound parameter the names are joined, for example "a,b".
        return names.isEmpty() ? null : Iterables.join(names, ",");
    }

    /**
     * The names of a parameter; empty for other tokens.
     */
    public List<String> names()
    {
        return names;
    }

    /**
     * The pattern text of the token, such as {@code emp}, {@code /}, {@code *} or {@code :id?}.
     */
    @Override
    public String toString()
    {
        switch (type)
        {
            case LITERAL:
                return text;
            case SEPARATOR:
                return "/";
            case GLOB:
                return RoutePattern.WILDCARD;
            default:
                StringBuilder b = new StringBuilder();
                // A compound parameter is written back as ":a,b", followed by any modifier symbol.
                b.append(':').append(name());
                if (modifier != null)
                {
                    b.append(modifier.symbol());
                }
                return b.toString();
        }
    }

    public Type type()
    {
        return type;
    }

    /**
     * A parameter holding one value for each name, written as comma separated values in one
     * segment (or in the rest of the path when eager).
     */
    public static PathToken compoundParameter(Iterable<String> names, RoutePattern.ParameterModifier modifier)
    {
        List<String> all = new ArrayList<>();
        for (String name : names)
        {
            all.add(checkName(name));
        }
        // This check runs after every name is checked, so an empty iterable fails here.
        if (all.isEmpty())
        {
            throw new IllegalArgumentException("Must supply at least one parameter name");
        }
        // The names are copied into an unmodifiable list, so later changes to the argument do not
        // affect the token.
        return new PathToken(Type.COMPOUND_PARAMETER, null, Collections.unmodifiableList(all), modifier);
    }

    /**
     * Matches the rest of the path, including further separators.
     */
    public static PathToken glob()
    {
        return GLOB;
    }

    /**
     * A literal path segment; it may not contain a separator.
     */
    public static PathToken literal(String text)
    {
        // Null, empty and '/' are refused; the '*' check is left to the parser.
        if (text == null || text.isEmpty() || text.indexOf('/') != -1)
        {
            throw new IllegalArgumentException("Invalid literal path segment: " + text);
        }
        return new PathToken(Type.LITERAL, text, Collections.<String>emptyList(), null);
    }

    /**
     * A parameter matching one path segment; an eager one matches the rest of the path, an
     * optional one may match nothing.
     */
    public static PathToken parameter(String name, RoutePattern.ParameterModifier modifier)
    {
        return new PathToken(Type.PARAMETER, null, Collections.singletonList(checkName(name)), modifier);
    }

    public static PathToken separator()
    {
        return SEPARATOR;
    }

    private static String checkName(String name)
    {
        if (name == null || name.isEmpty())
        {
            throw new IllegalArgumentException("Parameter name must not be empty");
        }
        // These are the pattern's syntax characters. Refusing them keeps toString output parseable
        // back to the same token.
        for (int i = 0; i < name.length(); ++i)
        {
            char c = name.charAt(i);
            if (c == '/' || c == ',' || c == ':' || c == '*' || c == '?')
            {
                throw new IllegalArgumentException("Invalid character: '" + c + "' in parameter name: " + name);
            }
        }
        return name;
    }

    private final RoutePattern.ParameterModifier modifier;
    private final List<String> names;
    private final String text;
    private final Type type;

    /**
     * Glob and separator carry no data, so one shared instance of each is enough. equals still
     * compares by content.
     */
    private static final PathToken GLOB = new PathToken(Type.GLOB, null, Collections.<String>emptyList(), null);
    private static final PathToken SEPARATOR = new PathToken(Type.SEPARATOR, null, Collections.<String>emptyList(), null);
}
