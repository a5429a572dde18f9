package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;

/**
 * Parses {@code application/x-www-form-urlencoded} text.
 */
class FormData
{
    FormData()
    {
    }

    /**
     * The fields of the text, in order.
     *
     * @param decode whether names and values are decoded ('+' as space, then percent escapes)
     */
    ImmutableMultiMap<String, String> parse(boolean decode, String text)
    {
        ImmutableMultiMap.Builder<String, String> fields = Immutables.multiMaps().builder();
        if (text != null)
        {
            // Fields made empty by "&&" or a trailing '&' are skipped.
            for (String field : text.split("&"))
            {
                if (!field.isEmpty())
                {
                    // Only the first '=' splits, so "a=b=c" gives a = "b=c". A field with no '='
                    // gets "".
                    int equals = field.indexOf('=');
                    String name = equals == -1 ? field : field.substring(0, equals);
                    String value = equals == -1 ? "" : field.substring(equals + 1);
                    fields.add(decode ? decode(name) : name, decode ? decode(value) : value);
                }
            }
        }
        return fields.build();
    }

    private static String decode(String text)
    {
        // '+' is replaced before percent decoding, so an encoded plus survives: "a+%2B" gives "a
        // +".
        return URLEncoding.decode(text.replace('+', ' '));
    }
}
