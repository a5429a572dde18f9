package oracle.dbtools.plugin.api.pagination;

/**
 * The paging settings of a resource: the page size and the paging strategy.
 */
public interface PaginationMetadata
{
    /**
     * @return the number of items in a page; zero or less means no fixed page size
     */
    long limit();

    /**
     * @return the paging strategy
     */
    PaginationStrategy type();

    /**
     * Settings of a resource that is not paginated.
     */
    PaginationMetadata NOT_PAGINATED = new PaginationMetadata()
    {
        @Override
        public long limit()
        {
            // Zero falls in the no fixed page size range, matching a resource that returns its
            // whole collection at once.
            return 0;
        }

        @Override
        public PaginationStrategy type()
        {
            return PaginationStrategy.NOT_PAGINATED;
        }

        @Override
        public String toString()
        {
            return "PaginationMetadata [NOT_PAGINATED]";
        }
    };
}
