package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Finds the {@link URLMapping} for a request.
 */
public interface URLMapper
{
    /**
     * Returns the mapping for the request, or null when there is none.
     */
    URLMapping map(ServletRequest request);
}
