/*
 * Turns pagination query parameters into a PaginationContext request attribute and back. modify()
 * builds a copy of the request without any PaginationContext.QUERY_FIELDS parameters and attaches
 * a context read from the original request's page, offset and limit values. revert() does the
 * reverse by removing the attribute and writing positive values back as parameters.
 * hasPagination() decides whether modify() is worth calling, and withoutPaginationFields() strips
 * the same fields from a path's query string.
 */
package oracle.dbtools.http.resource.pagination.impl;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationContext;

@Provides
public class PaginatedRequestsProvider implements PaginatedRequests {

    @Inject
    public PaginatedRequestsProvider(HttpRequests requests) {
        this.requests = requests;
    }

    @Override
    public boolean hasPagination(HttpServletRequest request) {
        // A field that is present with an empty value, as in "?page=", still counts, because
        // getParameter then returns "" rather than null.
        for (String field : PaginationContext.QUERY_FIELDS) {
            String value = request.getParameter(field);
            if (value != null) {
                return true;
            }
        }
        return false;
    }

    // Modify the request, replacing any pagination query
    // parameters with a PaginationContext.  Remaining
    // query parameters are kept.
    @Override
    public HttpServletRequest modify(HttpServletRequest request) {
        PaginationContext.Builder context = PaginationContextImpl.builder(deps);
        HttpServletRequestBuilder modified = requests.modify(request);

        // The values are still read from the original request below, so removing them from the
        // builder first does not lose them.
        for (String name : PaginationContext.QUERY_FIELDS) {
            modified.removeParameter(name);
        }
        
        // Each absent or empty parameter becomes -1, so the context can tell "not supplied" apart
        // from 0.
        context.pageOffset(getPaginationParameter(request, "page"));
        context.itemOffset(getPaginationParameter(request, "offset"));
        context.limit(getPaginationParameter(request, "limit"));

        modified.addAttribute(PAGINATION_CONTEXT_ATTR, context.build());

        return modified.build();
    }

    @Override
    public HttpServletRequest revert(HttpServletRequest request) {
        PaginationContext ctx = paginationContext(request);
        // A request that modify() never touched is returned as it is.
        if (ctx == null) {
            return request;
        }
        HttpServletRequestBuilder reverted = requests.modify(request);
        reverted.removeAttribute(PAGINATION_CONTEXT_ATTR);
        // Page wins over offset, and only positive values are written back. For example,
        // pageOffset 2, itemOffset 50 and limit 25 give page=2 and limit=25 with no offset, while
        // a page of 0 or -1 is not restored at all.
        if (ctx.pageOffset() > 0) {
            reverted.setParameter("page", Long.toString(ctx.pageOffset()));
        }
        else if (ctx.itemOffset() > 0) {
            reverted.setParameter("offset", Long.toString(ctx.itemOffset()));
        }

        if (ctx.limit() > 0) {
            reverted.setParameter("limit", Long.toString(ctx.limit()));
        }
        return reverted.build();
    }
    
    @Override
    public String withoutPaginationFields(String path) {
        QueryString qs = QueryString.parse(path);
        for (String name : PaginationContext.QUERY_FIELDS) {
            qs = qs.remove(name);
        }
        return qs.toString();
    }

    /**
     * Returns -1 for a missing or empty parameter, otherwise the text converted to a long by
     * PrimitiveTypes.valueOf.
     */
    private long getPaginationParameter(HttpServletRequest request, String name) {
        long value = -1;
        String text = request.getParameter(name);
        if (!NullOrEmpty.nullOrEmpty(text)) {
            value = PrimitiveTypes.valueOf(text, Long.class);
        }
        return value;
    }

    private PaginationContext paginationContext(HttpServletRequest request) {
        // Returns null when modify() never set the attribute. The attribute key is the
        // PaginationContext class name.
        PaginationContext ctx = (PaginationContext) request.getAttribute(PAGINATION_CONTEXT_ATTR);
        return ctx;
    }

    private final PaginationContextImpl.Dependencies deps = new PaginationContextImpl.Dependencies();
    private final HttpRequests requests;

    private static final String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();

}
