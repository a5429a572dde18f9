package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * The paging of a handler of a module read from XML. The page size is the handler's, else the
 * module's, else {@link #DEFAULT_PAGE_SIZE}; the strategy is the handler's, else the one its
 * generator declares.
 */
class XMLPaginationMetadata extends PaginationMetadataImpl
{
    XMLPaginationMetadata(XMLResourceModule module, XMLResourceHandler handler, ResourceGenerators generators)
    {
        // Zero or less counts as unset at both levels. A handler at 0 in a module at 50 pages by
        // 50, and with both unset it pages by 25.
        super(handler.pageSize() > 0 ? handler.pageSize() : module.pageSize() > 0 ? module.pageSize() : DEFAULT_PAGE_SIZE,
                handler.pagination() != null ? handler.pagination() : generators.paginationStrategy(handler.type()));
    }

    /**
     * The page size of a handler when neither it nor its module gives one.
     */
    static final long DEFAULT_PAGE_SIZE = 25;
}
