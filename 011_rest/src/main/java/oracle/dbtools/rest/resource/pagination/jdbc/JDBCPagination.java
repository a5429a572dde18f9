package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * Pagination done by the database: a query is limited to the requested page in SQL, with the first
 * row and the number of rows of the page as bind values.
 */
public interface JDBCPagination extends Pagination
{
    /**
     * Bind variable giving the number of rows to skip.
     */
    String OFFSET_PARAMETER = "page$offset";

    /**
     * Bind variable giving the number of rows to read: one more than the page size, so the extra
     * row tells whether a further page exists.
     */
    String LIMIT_PARAMETER = "page$limit";

    /**
     * @param query a query
     * @param pagination the paging settings of the resource
     * @return the query limited to one page through the {@link #OFFSET_PARAMETER} and
     *         {@link #LIMIT_PARAMETER} binds, or the query itself when the resource is not paginated
     */
    Statement paginate(Statement query, PaginationMetadata pagination);

    /**
     * @param pagination the paging settings of the resource
     * @param request the request asking for a page
     * @return the values of the binds {@link #paginate} adds, or an empty map when the resource is
     *         not paginated
     */
    Map<String, Object> paginationParameters(PaginationMetadata pagination, HttpServletRequest request);
}
