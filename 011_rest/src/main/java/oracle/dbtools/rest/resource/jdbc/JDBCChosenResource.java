package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * A handler of a database defined module chosen for a request, as the module listing describes it.
 * Its full metadata is loaded by a {@link JDBCResource}.
 */
public interface JDBCChosenResource
{
    /**
     * @return the handler id (for object handlers, the id of the enabled object or the overload)
     */
    Number id();

    /**
     * @return the module id
     */
    Number moduleId();

    /**
     * @return the HTTP method of the handler, in upper case
     */
    String method();

    /**
     * @return the route pattern of the handler's template
     */
    RoutePattern pattern();

    /**
     * @return the pagination of the handler
     */
    PaginationMetadata pagination();

    /**
     * @return true if the template has a handler for a method that changes data
     */
    boolean editable();

    /**
     * @return the source type of the handler
     */
    String sourceType();

    /**
     * @return the start of the handler's source
     */
    String sourceHead();
}
