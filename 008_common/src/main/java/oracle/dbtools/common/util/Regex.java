package oracle.dbtools.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class Regex
{
    private Regex()
    {
    }

    /**
     * Finds every match of a pattern with two groups in the text and maps each first group to its
     * second group, in the order found; a later match of the same name wins. A null text gives an
     * empty map.
     */
    public static Map<String, String> getMatchPairs(final Pattern pattern, final CharSequence text)
    {
        final Map<String, String> pairs = new LinkedHashMap<>();
        if (text != null)
        {
            final Matcher m = pattern.matcher(text);
            while (m.find())
            {
                pairs.put(m.group(1), m.group(2));
            }
        }
        return pairs;
    }
}
