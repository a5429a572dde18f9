// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

/**
 * Counters of a connection pool, taken at one moment.
 */
public interface JDBCConnectionPoolStatistics
{
    /**
     * @return the number of idle connections
     */
    int getAvailableConnectionsCount();

    /**
     * @return the number of connections handed out and not yet returned
     */
    int getBorrowedConnectionsCount();

    /**
     * @return the number of connections the pool holds, idle and borrowed
     */
    int getTotalConnectionsCount();
}
