// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

/**
 * Makes pool data sources.
 */
public final class PoolDataSourceFactory
{
    private PoolDataSourceFactory()
    {
    }

    /**
     * @return a new pool data source, not configured; its pool starts on the first connection
     *         request
     */
    public static PoolDataSource getPoolDataSource()
    {
        return new PoolDataSourceImpl();
    }
}
