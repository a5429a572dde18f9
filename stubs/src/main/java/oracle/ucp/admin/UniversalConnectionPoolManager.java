// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * Keeps the connection pools of the JVM by name, and starts, stops, purges and destroys them.
 */
public interface UniversalConnectionPoolManager
{
    /**
     * Creates a pool and registers it under its name.
     * @param adapter makes the pool
     * @throws UniversalConnectionPoolException if the pool cannot be made or its name is taken
     */
    void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException;

    /**
     * Stops a pool and forgets it.
     * @param name the name of the pool
     * @throws UniversalConnectionPoolException if there is no such pool
     */
    void destroyConnectionPool(String name) throws UniversalConnectionPoolException;

    /**
     * @param name the name of a pool
     * @return the pool
     * @throws UniversalConnectionPoolException if there is no such pool
     */
    UniversalConnectionPool getConnectionPool(String name) throws UniversalConnectionPoolException;

    /**
     * @return the names of the registered pools
     * @throws UniversalConnectionPoolException declared as by the vendor's pool manager
     */
    String[] getConnectionPoolNames() throws UniversalConnectionPoolException;

    /**
     * Closes every connection of a pool, borrowed ones included.
     * @param name the name of the pool
     * @throws UniversalConnectionPoolException if there is no such pool
     */
    void purgeConnectionPool(String name) throws UniversalConnectionPoolException;

    /**
     * Starts a registered pool.
     * @param name the name of the pool
     * @throws UniversalConnectionPoolException if there is no such pool or it cannot start
     */
    void startConnectionPool(String name) throws UniversalConnectionPoolException;

    /**
     * Stops a pool, closing its idle connections.
     * @param name the name of the pool
     * @throws UniversalConnectionPoolException if there is no such pool
     */
    void stopConnectionPool(String name) throws UniversalConnectionPoolException;
}
