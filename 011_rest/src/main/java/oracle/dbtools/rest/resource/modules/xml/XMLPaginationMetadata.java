package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * The paging of a handler of a module read from XML. The page size is the handler's, else the
 * module's, else {@link #DEFAULT_PAGE_SIZE}; the strategy is the handler's, else the one its
 * generator declares.
 */
class XMLPaginationMetadata implements PaginationMetadata
{
    XMLPaginationMetadata(XMLResourceModule module, XMLResourceHandler handler, ResourceGenerators generators)
    {
        long limit = handler.pageSize() > 0 ? handler.pageSize() : module.pageSize();
        this.limit = limit > 0 ? limit : DEFAULT_PAGE_SIZE;
        PaginationStrategy type = handler.pagination();
        this.type = type != null ? type : generators.paginationStrategy(handler.type());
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
        if (!(obj instanceof XMLPaginationMetadata))
        {
            return false;
        }
        XMLPaginationMetadata other = (XMLPaginationMetadata) obj;
        return limit == other.limit && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(limit) * 31 + (type == null ? 0 : type.hashCode());
    }

    @Override
    public String toString()
    {
        return "XMLPaginationMetadata [limit=" + limit + ", type=" + type + "]";
    }

    /**
     * The page size of a handler when neither it nor its module gives one.
     */
    static final long DEFAULT_PAGE_SIZE = 25;

    private final long limit;
    private final PaginationStrategy type;
}
