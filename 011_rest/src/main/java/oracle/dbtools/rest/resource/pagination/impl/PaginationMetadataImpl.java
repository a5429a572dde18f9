/*
 * Holds a page size and a paging strategy, both fixed at construction. A null strategy is stored
 * as NOT_PAGINATED, so type() never returns null, and hashCode relies on that.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Immutable {@link PaginationMetadata}.
 */
public class PaginationMetadataImpl implements PaginationMetadata
{
    /**
     * @param limit the page size; zero or less means no fixed page size
     * @param type the paging strategy; null means not paginated
     */
    public PaginationMetadataImpl(long limit, PaginationStrategy type)
    {
        this.limit = limit;
        this.type = type == null ? PaginationStrategy.NOT_PAGINATED : type;
    }

    @Override
    public long limit()
    {
        return limit;
    }

    @Override
    public PaginationStrategy type()
    {
        return type;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // The test uses instanceof, so a subclass such as XMLPaginationMetadata equals a plain
        // instance that has the same limit and strategy.
        if (!(obj instanceof PaginationMetadataImpl))
        {
            return false;
        }
        PaginationMetadataImpl other = (PaginationMetadataImpl) obj;
        return limit == other.limit && type == other.type;
    }

    @Override
    public int hashCode()
    {
        // For a limit of 25 this is 25 * 31 = 775, plus the strategy's hash.
        return Long.hashCode(limit) * 31 + type.hashCode();
    }

    @Override
    public String toString()
    {
        return "PaginationMetadataImpl [limit=" + limit + ", type=" + type + "]";
    }

    private final long limit;
    private final PaginationStrategy type;
}
