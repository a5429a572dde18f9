package oracle.dbtools.data.common;

import java.util.Collection;

/**
 * A few {@link Iterable} helpers, as the data loading code names them.
 */
public final class Iterables
{
    private Iterables()
    {
    }

    /**
     * Adds every item to a collection.
     *
     * @param collection the collection
     * @param items the items, may be null
     * @param <T> the type of the items
     */
    public static <T> void add(final Collection<T> collection, final Iterable<? extends T> items)
    {
        // This only delegates, so the behaviour, including for null items, is that of
        // oracle.dbtools.common.util.Iterables.
        oracle.dbtools.common.util.Iterables.add(collection, items);
    }

    /**
     * The first item.
     *
     * @param items the items, may be null
     * @param <T> the type of the items
     * @return the first item, or null when there is none
     */
    public static <T> T first(final Iterable<T> items)
    {
        return oracle.dbtools.common.util.Iterables.first(items);
    }
}
