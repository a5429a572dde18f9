package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Comparator;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Binds the requests chosen by a {@link RequestMapper} to the services (data source, schema,
 * settings) that handle them. Mappings are ordered by their mappers, so the most specific mapper
 * is tried first.
 */
public interface URLMapping extends Comparable<URLMapping>
{
    /**
     * Orders mappings by the natural order of their request mappers.
     */
    Comparator<URLMapping> COMPARATOR = new Comparator<URLMapping>()
    {
        @Override
        public int compare(URLMapping first, URLMapping second)
        {
            // Two mappings with equal mappers compare as 0. A sorted set using this comparator
            // keeps only one of them.
            return first.mapper().compareTo(second.mapper());
        }
    };

    /**
     * Handles a request that this mapping's mapper matched.
     */
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    /**
     * Tells whether the metadata this mapping was built from may be out of date.
     */
    boolean isStale();

    /**
     * The mapper that chooses this mapping's requests. COMPARATOR and the class comment's ordering
     * both rest on it.
     */
    RequestMapper mapper();

    /**
     * A builder starting from this mapping's values, used to make a changed copy such as one with
     * another mapper.
     */
    Builder modify();

    /**
     * Gives a mapping that drops whatever was learned from earlier lookups, so it is looked up
     * again.
     */
    URLMapping refresh();

    /**
     * Narrows this mapping for the given request, for example to the schema named by the first
     * path segment. Returns this mapping when there is nothing to narrow, or null when the request
     * cannot be served by it.
     */
    URLMapping resolve(ServletRequest request) throws TargetNotAvailableException;

    /**
     * Builds a mapping from an existing one.
     */
    interface Builder
    {
        URLMapping build();

        /**
         * Replaces the mapper of the mapping being built. The other values come from the mapping
         * that made the builder.
         */
        Builder mapper(RequestMapper mapper);
    }
}
