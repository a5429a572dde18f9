// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Registered on a pool to set up each new physical connection before the pool first hands it out.
 */
public interface ConnectionInitializationCallback
{
    /**
     * @param connection a new connection
     * @throws SQLException if the connection cannot be set up; the pool then discards it
     */
    void initialize(Connection connection) throws SQLException;
}
