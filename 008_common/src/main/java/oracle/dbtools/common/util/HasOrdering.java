package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * Something that presents its items in a defined {@link Ordering}.
 *
 * @param <K>
 *            the class of the ordered items
 */
public interface HasOrdering<K>
{
    /**
     * Chooses the ordering of what is built.
     */
    interface Builder<K>
    {
        /**
         * Sorts by the comparator; this implies {@link Ordering#SORTED}.
         */
        Builder<K> comparator(Comparator<? super K> comparator);

        /**
         * Sets the ordering directly; comparator(...) sets SORTED as well.
         */
        Builder<K> ordering(Ordering ordering);
    }

    /**
     * The comparator of a sorted collection, or null for insertion or natural order.
     */
    Comparator<? super K> comparator();

    /**
     * The ordering in effect. When it is sorted, comparator() gives the sort.
     */
    Ordering ordering();
}
