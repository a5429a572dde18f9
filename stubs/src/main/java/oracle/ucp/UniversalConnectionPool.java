// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp;

/**
 * A named pool of connections, as the pool manager
 * ({@link oracle.ucp.admin.UniversalConnectionPoolManager}) sees it.
 */
public interface UniversalConnectionPool
{
    /**
     * @return the number of connections handed out and not yet returned
     */
    int getBorrowedConnectionsCount();

    /**
     * @return the state of the pool
     */
    UniversalConnectionPoolLifeCycleState getLifeCycleState();

    /**
     * @return the name of the pool
     */
    String getName();

    /**
     * Closes every connection of the pool, borrowed ones included; the pool keeps running and makes
     * new connections as they are asked for.
     */
    void purge();

    /**
     * Starts the pool, making its initial connections.
     * @throws UniversalConnectionPoolException if the pool cannot start
     */
    void start() throws UniversalConnectionPoolException;

    /**
     * Stops the pool: idle connections are closed at once, borrowed ones when they are returned,
     * and no connection is handed out until the pool is started again.
     */
    void stop();
}
