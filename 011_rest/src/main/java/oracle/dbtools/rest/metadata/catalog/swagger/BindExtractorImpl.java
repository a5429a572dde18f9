package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Bind;

/**
 * Finds bind variables by reading the statement text as SQL and PL/SQL are lexed: text inside
 * string literals (including {@code q'[...]'} literals), quoted identifiers and comments is
 * skipped, and so is the assignment operator {@code :=}. A bind variable is a colon followed by a
 * name ({@code :id}), a quoted name ({@code :"Id"}) or a number ({@code :1}).
 */
@Provides
public class BindExtractorImpl implements BindExtractor
{
    /**
     * Made by dependency injection, or directly.
     */
    @Inject
    public BindExtractorImpl()
    {
    }

    @Override
    public List<Bind> getBinds(final String source)
    {
        final Map<String, Bind> binds = new LinkedHashMap<>();
        if (source == null)
        {
            return new ArrayList<>();
        }
        final int length = source.length();
        int i = 0;
        while (i < length)
        {
            final char c = source.charAt(i);
            if (c == '-' && next(source, i) == '-')
            {
                i = skipTo(source, i + 2, "\n");
            }
            else if (c == '/' && next(source, i) == '*')
            {
                i = skipTo(source, i + 2, "*/");
            }
            else if (c == '\'')
            {
                i = skipString(source, i + 1);
            }
            else if (c == '"')
            {
                i = skipTo(source, i + 1, "\"");
            }
            else if (c == ':' && i + 1 < length)
            {
                i = this.bind(source, i, binds);
            }
            else if (isNamePart(c))
            {
                // A whole word is read at once, so that a name ending in q is not taken for the
                // start of a q'...' literal.
                int end = i + 1;
                while (end < length && isNamePart(source.charAt(end)))
                {
                    end++;
                }
                final String word = source.substring(i, end);
                if (end + 1 < length && source.charAt(end) == '\''
                        && ("q".equalsIgnoreCase(word) || "nq".equalsIgnoreCase(word)))
                {
                    i = skipQuotedString(source, end + 1);
                }
                else
                {
                    i = end;
                }
            }
            else
            {
                i++;
            }
        }
        return new ArrayList<>(binds.values());
    }

    /**
     * Reads the bind variable whose colon is at {@code colon}, if any.
     * @return the position after what was read
     */
    private int bind(final String source, final int colon, final Map<String, Bind> binds)
    {
        final int length = source.length();
        final char first = source.charAt(colon + 1);
        if (first == '"')
        {
            final int close = source.indexOf('"', colon + 2);
            if (close < 0)
            {
                return length;
            }
            final String name = source.substring(colon + 2, close);
            if (!name.isEmpty())
            {
                binds.putIfAbsent(name, new Bind(name, colon));
            }
            return close + 1;
        }
        if (Character.isLetter(first) || Character.isDigit(first))
        {
            int end = colon + 2;
            while (end < length && isNamePart(source.charAt(end)))
            {
                end++;
            }
            final String name = source.substring(colon + 1, end);
            binds.putIfAbsent(name, new Bind(name, colon));
            return end;
        }
        // ":=" and a colon not starting a name
        return colon + 1;
    }

    private static boolean isNamePart(final char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static char next(final String source, final int i)
    {
        return i + 1 < source.length() ? source.charAt(i + 1) : '\0';
    }

    /**
     * Skips an alternative quoting literal: {@code q'} has been read, the delimiter comes next.
     */
    private static int skipQuotedString(final String source, final int delimiterAt)
    {
        final char open = source.charAt(delimiterAt);
        final char close;
        switch (open)
        {
            case '[':
                close = ']';
                break;
            case '{':
                close = '}';
                break;
            case '(':
                close = ')';
                break;
            case '<':
                close = '>';
                break;
            default:
                close = open;
        }
        return skipTo(source, delimiterAt + 1, new String(new char[] {close, '\''}));
    }

    /**
     * Skips a string literal whose opening quote has been read; a doubled quote stands for one.
     */
    private static int skipString(final String source, final int from)
    {
        int i = from;
        while (i < source.length())
        {
            if (source.charAt(i) == '\'')
            {
                if (next(source, i) == '\'')
                {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return i;
    }

    private static int skipTo(final String source, final int from, final String end)
    {
        final int at = source.indexOf(end, from);
        return at < 0 ? source.length() : at + end.length();
    }
}
