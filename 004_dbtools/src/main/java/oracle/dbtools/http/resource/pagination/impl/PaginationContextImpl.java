/*
 * Holds the page offset, item offset and limit read from a request as an immutable value. A
 * context is made only through the mutable Builder that builder(Dependencies) returns: callers set
 * any of the three values, then call build. Every value starts at -1, so one that is never set
 * reaches the context as -1.
 */
package oracle.dbtools.http.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationContext;

/**
 * Immutable pagination context read from the query parameters of a request.
 */
final class PaginationContextImpl implements PaginationContext
{
    private PaginationContextImpl(long pageOffset, long itemOffset, long limit)
    {
        this.pageOffset = pageOffset;
        this.itemOffset = itemOffset;
        this.limit = limit;
    }

    @Override
    public long itemOffset()
    {
        return itemOffset;
    }

    @Override
    public long limit()
    {
        return limit;
    }

    @Override
    public long pageOffset()
    {
        return pageOffset;
    }

    @Override
    public String toString()
    {
        return "PaginationContextImpl [pageOffset=" + pageOffset + ", itemOffset=" + itemOffset + ", limit=" + limit + "]";
    }

    /**
     * Each call returns a new builder, so two callers never share builder state.
     */
    static PaginationContext.Builder builder(Dependencies deps)
    {
        return new Builder();
    }

    /**
     * What building a context needs; pagination contexts depend on nothing at present.
     */
    static final class Dependencies
    {
        Dependencies()
        {
        }
    }

    private static final class Builder implements PaginationContext.Builder
    {
        @Override
        public PaginationContext build()
        {
            // Copies the builder's current values, so setting values on the same builder
            // afterwards leaves contexts already built unchanged.
            return new PaginationContextImpl(pageOffset, itemOffset, limit);
        }

        @Override
        public PaginationContext.Builder itemOffset(long itemOffset)
        {
            this.itemOffset = itemOffset;
            return this;
        }

        @Override
        public PaginationContext.Builder limit(long limit)
        {
            this.limit = limit;
            return this;
        }

        @Override
        public PaginationContext.Builder pageOffset(long pageOffset)
        {
            this.pageOffset = pageOffset;
            return this;
        }

        /**
         * -1 marks a value the caller never set; for example, builder(deps).limit(25).build()
         * gives pageOffset -1, itemOffset -1 and limit 25.
         */
        private long itemOffset = -1;
        private long limit = -1;
        private long pageOffset = -1;
    }

    private final long itemOffset;
    private final long limit;
    private final long pageOffset;
}
