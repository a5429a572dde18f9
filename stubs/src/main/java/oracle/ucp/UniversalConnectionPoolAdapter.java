// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp;

/**
 * Something that can make a {@link UniversalConnectionPool}: the pool data sources, which hand
 * themselves to {@link oracle.ucp.admin.UniversalConnectionPoolManager#createConnectionPool} to
 * create their pool.
 */
public interface UniversalConnectionPoolAdapter
{
    /**
     * @return a new pool, not yet started
     * @throws UniversalConnectionPoolException if the pool cannot be made
     */
    UniversalConnectionPool createUniversalConnectionPool() throws UniversalConnectionPoolException;
}
