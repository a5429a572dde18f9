package oracle.dbtools.rest.owa;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns the name of a database object, as a user configures it, into quoted identifiers that can
 * be placed in SQL text without changing its meaning: each part of a dotted name
 * ({@code schema.package.function}) is quoted, unquoted parts being upper-cased as the database
 * would. A name that is not a valid identifier is refused, so no SQL can be smuggled in through it.
 */
final class OracleIdentifiers
{
    private static final OracleIdentifiers INSTANCE = new OracleIdentifiers();

    private static final Pattern QUOTED = Pattern.compile("\"[^\"\\u0000]+\"");

    private static final Pattern UNQUOTED = Pattern.compile("[\\p{L}][\\p{L}\\p{N}_$#]*");

    private OracleIdentifiers()
    {
    }

    /**
     * @param name a name such as {@code hr.my_hook} or {@code "HR"."My Hook"}
     * @return the name with every part quoted, such as {@code "HR"."MY_HOOK"}
     * @throws IllegalArgumentException if the name is empty or a part is not a valid identifier
     */
    String enquoteName(final String name)
    {
        if (name == null || name.trim().isEmpty())
        {
            throw new IllegalArgumentException("Missing database object name");
        }
        final StringBuilder quoted = new StringBuilder();
        final String text = name.trim();
        int start = 0;
        while (start <= text.length())
        {
            final int end = endOfPart(text, start);
            final String part = text.substring(start, end).trim();
            if (QUOTED.matcher(part).matches())
            {
                quoted.append(part);
            }
            else if (UNQUOTED.matcher(part).matches())
            {
                quoted.append('"').append(part.toUpperCase(Locale.ROOT)).append('"');
            }
            else
            {
                throw new IllegalArgumentException("Not a valid database object name: " + name);
            }
            if (end == text.length())
            {
                break;
            }
            quoted.append('.');
            start = end + 1;
        }
        return quoted.toString();
    }

    /**
     * @return the position of the dot ending the part starting at {@code start}, or the end of the
     *         text; dots inside quotes do not end a part
     */
    private static int endOfPart(final String text, final int start)
    {
        boolean inQuotes = false;
        for (int i = start; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            if (c == '"')
            {
                inQuotes = !inQuotes;
            }
            else if (c == '.' && !inQuotes)
            {
                return i;
            }
        }
        return text.length();
    }

    static OracleIdentifiers getInstance()
    {
        return INSTANCE;
    }
}
