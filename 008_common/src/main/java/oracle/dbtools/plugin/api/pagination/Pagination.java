package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Starts the paging of a collection for a request.
 */
public interface Pagination
{
    /**
     * Works out the page a request asks for from its paging parameters ({@code page},
     * {@code offset}, {@code limit}) and the resource's paging settings.
     *
     * @param request the request
     * @param metadata the paging settings of the resource
     * @return the paging state of the request
     */
    PaginationState startPagination(HttpServletRequest request, PaginationMetadata metadata);
}
