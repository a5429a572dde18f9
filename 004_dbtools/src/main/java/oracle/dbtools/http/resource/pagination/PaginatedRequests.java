package oracle.dbtools.http.resource.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Moves the pagination query parameters of a request into a pagination context attribute, and
 * back.
 */
public interface PaginatedRequests
{
    /**
     * True when the request has any of the pagination query parameters.
     */
    boolean hasPagination(HttpServletRequest request);

    /**
     * A copy of the request without the pagination parameters, carrying a pagination context.
     */
    HttpServletRequest modify(HttpServletRequest request);

    /**
     * Undoes {@link #modify(HttpServletRequest)}, putting the pagination parameters back.
     */
    HttpServletRequest revert(HttpServletRequest request);

    /**
     * The path and query given, without the pagination parameters.
     */
    String withoutPaginationFields(String path);
}
