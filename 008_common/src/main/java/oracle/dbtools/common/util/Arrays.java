package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Array helpers not offered by {@link java.util.Arrays}.
 */
public final class Arrays
{
    private Arrays()
    {
    }

    /**
     * The items as a set that keeps their order and drops repeats.
     *
     * @param items the items
     * @param <T> the type of the items
     * @return an unmodifiable set, empty for a null array
     */
    @SafeVarargs
    public static <T> Set<T> asSet(final T... items)
    {
        // LinkedHashSet keeps the first occurrence in place, so asSet("b", "a", "b") gives [b, a].
        final Set<T> set = new LinkedHashSet<>();
        if (items != null)
        {
            Collections.addAll(set, items);
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Whether an array holds a value, compared with {@link Object#equals(Object)}.
     *
     * @param value the value, may be null
     * @param items the array, may be null
     * @param <T> the type of the items
     * @return true when some item equals the value
     */
    @SafeVarargs
    public static <T> boolean contains(final T value, final T... items)
    {
        // A null array holds nothing. A null item still matches a null value through
        // Objects.equals.
        if (items == null)
        {
            return false;
        }
        for (final T item : items)
        {
            if (Objects.equals(value, item))
            {
                return true;
            }
        }
        return false;
    }
}
