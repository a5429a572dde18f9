package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
    @Inject
    public Filters(Iterable<Filter> filters)
    {
        List<Filter> ordered = new ArrayList<>();
        for (Filter filter : filters)
        {
            ordered.add(filter);
        }
        Collections.sort(ordered, ORDER);
        this.filters = Collections.unmodifiableList(ordered);
    }

    /**
     * Runs the filters and then the servlet.
     */
    public void filter(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        new FilterChainImpl(filters, 0, servlet).doFilter(request, response);
    }

    @Override
    public String toString()
    {
        return "Filters " + filters;
    }

    private static int ring(Filter filter)
    {
        Priority priority = filter.getClass().getAnnotation(Priority.class);
        return priority == null ? 0 : priority.ring();
    }

    private static int value(Filter filter)
    {
        Priority priority = filter.getClass().getAnnotation(Priority.class);
        return priority == null ? 0 : priority.value();
    }

    private final List<Filter> filters;

    /**
     * A stable order: equal filters keep the order they were provided in.
     */
    private static final Comparator<Filter> ORDER = new Comparator<Filter>()
    {
        @Override
        public int compare(Filter a, Filter b)
        {
            int diff = Integer.compare(ring(a), ring(b));
            if (diff == 0)
            {
                diff = Integer.compare(value(b), value(a));
            }
            return diff;
        }
    };
}
