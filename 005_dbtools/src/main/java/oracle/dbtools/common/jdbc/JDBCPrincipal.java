package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A principal that can open database connections: the account of a pool.
 */
public interface JDBCPrincipal extends Principal
{
    /**
     * The settings of the pool.
     *
     * @return the settings, may be null
     * @throws IllegalStateException if they cannot be read now
     */
    Configuration conf();

    /**
     * Opens a connection.
     *
     * @param proxyUser the schema to act as through the pool's account, null for the account itself
     * @return the connection, or null when none can be had
     * @throws SQLException if the connection cannot be opened
     */
    Connection connection(String proxyUser) throws SQLException;
}
