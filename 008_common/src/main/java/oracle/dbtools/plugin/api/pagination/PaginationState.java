package oracle.dbtools.plugin.api.pagination;

/**
 * The paging state of one request: where the requested page starts, how many rows to read, which
 * rows to show and the links to the neighbouring pages.
 */
public interface PaginationState
{
    /**
     * @return the position of the first item of the requested page
     */
    long offset();

    /**
     * @return the number of rows to read for the page: one more than the page size, so that the
     *         extra row tells whether a further page exists; zero or less means no limit
     */
    long limit();

    /**
     * @return true once every row of the page has been seen
     */
    boolean finished();

    /**
     * Records that the item at the given position was reached.
     *
     * @param index the position of the item in the whole collection
     * @return true if the item belongs to the requested page
     */
    boolean showItem(long index);

    /**
     * @return the absolute location of the next page, or null if there is none
     */
    String next();

    /**
     * @return the absolute location of the previous page, or null if there is none
     */
    String previous();

    /**
     * @return the absolute location of the first page, or null if the resource is not paginated
     */
    String first();

    /**
     * State of a request that is not paginated: every item is shown and there are no page links.
     */
    PaginationState NOT_PAGINATED = new PaginationState()
    {
        @Override
        public long offset()
        {
            return 0;
        }

        @Override
        public long limit()
        {
            // Paginated states read one row past the page, for example 26 rows for a page of 25;
            // zero here means read every row.
            return 0;
        }

        @Override
        public boolean finished()
        {
            // Never finished, so a loop that stops on finished() reads the whole collection.
            return false;
        }

        @Override
        public boolean showItem(long index)
        {
            // Every position belongs to the one and only page, whatever its index.
            return true;
        }

        @Override
        public String next()
        {
            // With a single page there are no neighbouring pages, and first() is null too, as its
            // contract says for unpaginated resources.
            return null;
        }

        @Override
        public String previous()
        {
            return null;
        }

        @Override
        public String first()
        {
            return null;
        }

        @Override
        public String toString()
        {
            return "PaginationState [NOT_PAGINATED]";
        }
    };
}
