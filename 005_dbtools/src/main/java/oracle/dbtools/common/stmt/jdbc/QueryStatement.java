package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query whose parameters were bound by position on its JDBC statement.
 */
public interface QueryStatement extends AutoCloseable
{
    /**
     * Closes the statement.
     *
     * @throws SQLException if it cannot be closed
     */
    @Override
    void close() throws SQLException;

    /**
     * Runs the query.
     *
     * @return the rows
     * @throws SQLException if the query fails
     */
    ResultSet executeQuery() throws SQLException;
}
