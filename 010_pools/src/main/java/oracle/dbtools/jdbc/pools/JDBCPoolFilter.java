package oracle.dbtools.jdbc.pools;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;

/**
 * Adds what is particular to one pool (for example the REST modules defined in its folder) to the
 * services of each request mapped to that pool.
 */
public interface JDBCPoolFilter
{
    /**
     * Registers the pool's own services in the request's URL mapped scope.
     */
    void addServices(ServletRequest request, Services.Builder services);

    /**
     * A filter that adds nothing.
     */
    JDBCPoolFilter NONE = new JDBCPoolFilter()
    {
        // Used when a locator gives no filter, so mappings never need a null check.
        @Override
        public void addServices(ServletRequest request, Services.Builder services)
        {
        }

        @Override
        public String toString()
        {
            return "NONE";
        }
    };
}
