package oracle.dbtools.rest.resource.pagination.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Works out the page a request asks for. The paging parameters ({@code page}, {@code offset},
 * {@code limit}) are read from the pagination context the dispatcher attached to the request, or
 * from the request's query string when none is attached. A page never holds more than
 * {@link #MAXIMUM_LIMIT} rows.
 */
@Provides
public class PaginationProvider implements JDBCPagination
{
    @Inject
    public PaginationProvider(PaginatedRequests requests)
    {
        this.requests = requests;
    }

    @Override
    public PaginationState startPagination(HttpServletRequest request, PaginationMetadata metadata)
    {
        // Only ITEM_OFFSET and PAGE_OFFSET page. Null metadata and every other strategy are not
        // paginated.
        if (!isPaginated(metadata))
        {
            return PaginationState.NOT_PAGINATED;
        }
        HttpServletRequest paged = paginated(request);
        // This is null when neither the dispatch hook nor paginated() attached a context. limit
        // and offset then fall back to the resource's page size and offset 0.
        PaginationContext ctx = (PaginationContext) paged.getAttribute(CONTEXT_ATTRIBUTE);
        return new PaginationStateImpl(paged, ctx, MAXIMUM_LIMIT, metadata);
    }

    @Override
    public Statement paginate(Statement query, PaginationMetadata pagination)
    {
        if (!isPaginated(pagination))
        {
            return query;
        }
        String text = query.text().trim();
        // Trailing terminators are stripped because the appended clause must follow the query
        // itself. For example, "select * from emp;\n/" becomes "select * from emp".
        while (text.endsWith(";") || text.endsWith("/"))
        {
            text = text.substring(0, text.length() - 1).trim();
        }
        // The clause uses named binds, typed Long. Their values come from paginationParameters
        // under the same names.
        return query.modify()
            .content(text + "\noffset :" + OFFSET_PARAMETER + " rows fetch next :" + LIMIT_PARAMETER + " rows only")
            .parameter(OFFSET_PARAMETER, Long.class)
            .parameter(LIMIT_PARAMETER, Long.class)
            .build();
    }

    @Override
    public Map<String, Object> paginationParameters(PaginationMetadata pagination, HttpServletRequest request)
    {
        // An unpaginated resource yields an empty map, so nothing extra is bound. Insertion order
        // keeps the offset before the limit.
        Map<String, Object> parameters = new LinkedHashMap<>();
        if (isPaginated(pagination))
        {
            PaginationState state = startPagination(request, pagination);
            parameters.put(OFFSET_PARAMETER, state.offset());
            parameters.put(LIMIT_PARAMETER, state.limit());
        }
        return parameters;
    }

    /**
     * @return the page size of the request: the requested limit, else the resource's page size,
     *         else the maximum; never more than the maximum
     */
    static long limit(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit)
    {
        // A requested limit of zero or less defers to the resource. With resource 25: a request
        // for 0 gives 25, for 50000 gives 10000, and with both unset gives 10000.
        long limit = ctx != null && ctx.limit() > 0 ? ctx.limit() : pagination.limit();
        if (limit <= 0 || limit > maximumLimit)
        {
            limit = maximumLimit;
        }
        return limit;
    }

    /**
     * @return the position of the first row of the requested page: the requested item offset, or the
     *         requested page number times the page size
     */
    static long offset(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit)
    {
        if (ctx == null)
        {
            return 0;
        }
        // Page numbers count from zero, so page 2 at limit 25 starts at row 50. Under PAGE_OFFSET
        // a page number takes precedence over an item offset. Under ITEM_OFFSET the page number is
        // ignored.
        if (PaginationStrategy.PAGE_OFFSET == pagination.type() && ctx.pageOffset() > 0)
        {
            return ctx.pageOffset() * limit(ctx, pagination, maximumLimit);
        }
        if (ctx.itemOffset() > 0)
        {
            return ctx.itemOffset();
        }
        return 0;
    }

    private static boolean isPaginated(PaginationMetadata pagination)
    {
        return pagination != null && (PaginationStrategy.ITEM_OFFSET == pagination.type()
            || PaginationStrategy.PAGE_OFFSET == pagination.type());
    }

    /**
     * The request as the pagination dispatch hook leaves it: its paging parameters moved from the
     * query string into a pagination context, so that page links are built from the rest of the
     * URI. A request the hook did not see is changed here the same way.
     */
    private HttpServletRequest paginated(HttpServletRequest request)
    {
        // The request is rewritten only when no context is attached yet, so a request the hook
        // already handled is not changed twice.
        if (request.getAttribute(CONTEXT_ATTRIBUTE) == null && requests.hasPagination(request))
        {
            return requests.modify(request);
        }
        return request;
    }

    /**
     * The most rows a page may hold.
     */
    static final long MAXIMUM_LIMIT = 10000;

    /**
     * The context is stored under its class name, the same key the hook uses to attach it.
     */
    private static final String CONTEXT_ATTRIBUTE = PaginationContext.class.getName();

    private final PaginatedRequests requests;
}
