package oracle.dbtools.common.util;

/**
 * The order in which a collection presents its items.
 */
public enum Ordering
{
    /**
     * In the order the items were added.
     */
    INSERTION,
    /**
     * Sorted, by a comparator or by the natural order of the items.
     */
    SORTED
}
