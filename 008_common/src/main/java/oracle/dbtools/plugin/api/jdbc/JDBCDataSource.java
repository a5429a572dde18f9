package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives plugins JDBC connections to the schemas enabled for REST access in a database.
 */
public interface JDBCDataSource
{
    /**
     * A connection to the named schema; the caller must close it.
     *
     * @throws SchemaNotAvailableException when the schema cannot be reached
     * @throws SQLException when the database cannot be reached
     */
    Connection connection(String schema) throws SQLException;

    /**
     * The names of the schemas this data source can connect to.
     */
    Iterable<String> schemas() throws SQLException;
}
