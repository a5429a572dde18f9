package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs a request through every provided {@link Filter} and then the servlet. Filters are ordered
 * by {@link Priority}: ring 0 first (outermost), then ring 1 and so on; within a ring the higher
 * value runs first (see {@link StreamingFiltersOrder}).
 */
@Provides
public class Filters
{
    /**
     * @param filters the provided filters, which the scope hands over already in {@link Priority}
     *            order
     */
    @Inject
    public Filters(Iterable<Filter> filters)
    {
        // Held as an unmodifiable list because every chain shares it, so no chain can reorder or
        // change the filters.
        this.filters = Collections.unmodifiableList(Iterables.asList(filters));
    }

    /**
     * Runs the filters and then the servlet.
     */
    public void filter(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Position 0 is the outermost filter. The servlet runs only if each filter calls on down
        // the chain.
        new FilterChainImpl(filters, 0, servlet).doFilter(request, response);
    }

    @Override
    public String toString()
    {
        return "Filters " + filters;
    }

    private final List<Filter> filters;
}
