package oracle.dbtools.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Tests for a value that is null or holds nothing.
 */
public final class NullOrEmpty
{
    private NullOrEmpty()
    {
    }

    /**
     * Whether the text is null or has no characters.
     */
    public static boolean nullOrEmpty(final CharSequence text)
    {
        return text == null || text.length() == 0;
    }

    /**
     * Whether the value is null, or an empty text, collection, map, array, iterable or
     * {@link MaybeEmpty}.
     */
    public static boolean nullOrEmpty(final Object value)
    {
        if (value == null)
        {
            return true;
        }
        if (value instanceof CharSequence)
        {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection)
        {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map)
        {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof MaybeEmpty)
        {
            return ((MaybeEmpty) value).isEmpty();
        }
        if (value.getClass().isArray())
        {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Iterable)
        {
            return !((Iterable<?>) value).iterator().hasNext();
        }
        return false;
    }
}
