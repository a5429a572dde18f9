package oracle.dbtools.plugin.api.pagination;

/**
 * How a collection resource is split into pages.
 */
public enum PaginationStrategy
{
    /**
     * No strategy was chosen; treated like {@link #NOT_PAGINATED}.
     */
    NONE,
    /**
     * The whole collection is returned at once.
     */
    NOT_PAGINATED,
    /**
     * Pages are addressed by the position of their first item: {@code ?offset=n&limit=m}.
     */
    ITEM_OFFSET,
    /**
     * Pages are addressed by page number: {@code ?page=n}, each page holding the configured number
     * of items.
     */
    PAGE_OFFSET;
}
