package oracle.dbtools.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A path with its query string, such as {@code f?p=100:1&x=a%20b}. The fields keep their encoded
 * form, so {@link #toString()} gives back the text as parsed, less removed fields. Iterating gives
 * the decoded field names in order.
 */
public final class QueryString implements Iterable<String>
{
    private QueryString(final String path, final List<String[]> fields)
    {
        this.path = path;
        this.fields = fields;
    }

    @Override
    public Iterator<String> iterator()
    {
        final Set<String> names = new LinkedHashSet<String>();
        for (final String[] field : fields)
        {
            names.add(decode(field[0]));
        }
        return Collections.unmodifiableSet(names).iterator();
    }

    /**
     * The path before the {@code ?}, as written.
     */
    public String path()
    {
        return path;
    }

    /**
     * A copy without the fields of the given decoded name.
     */
    public QueryString remove(final String name)
    {
        final List<String[]> kept = new ArrayList<String[]>();
        for (final String[] field : fields)
        {
            if (!decode(field[0]).equals(name))
            {
                kept.add(field);
            }
        }
        return new QueryString(path, kept);
    }

    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder(path);
        String separator = "?";
        for (final String[] field : fields)
        {
            b.append(separator);
            b.append(field[0]);
            if (field[1] != null)
            {
                b.append('=');
                b.append(field[1]);
            }
            separator = "&";
        }
        return b.toString();
    }

    /**
     * The decoded values of the fields of the given decoded name, in order; a field without
     * {@code =} has the empty value.
     */
    public Iterable<String> values(final String name)
    {
        final List<String> values = new ArrayList<String>();
        for (final String[] field : fields)
        {
            if (decode(field[0]).equals(name))
            {
                values.add(field[1] == null ? "" : decode(field[1]));
            }
        }
        return values;
    }

    /**
     * Parses a path followed by an optional query string.
     */
    public static QueryString parse(final String text)
    {
        final String value = text == null ? "" : text;
        final int question = value.indexOf('?');
        final String path = question == -1 ? value : value.substring(0, question);
        final List<String[]> fields = new ArrayList<String[]>();
        if (question != -1)
        {
            for (final String pair : value.substring(question + 1).split("&"))
            {
                if (!pair.isEmpty())
                {
                    final int equals = pair.indexOf('=');
                    if (equals == -1)
                    {
                        fields.add(new String[] { pair, null });
                    }
                    else
                    {
                        fields.add(new String[] { pair.substring(0, equals), pair.substring(equals + 1) });
                    }
                }
            }
        }
        return new QueryString(path, fields);
    }

    private static String decode(final String text)
    {
        try
        {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (final UnsupportedEncodingException | IllegalArgumentException e)
        {
            return text;
        }
    }

    private final List<String[]> fields;
    private final String path;
}
