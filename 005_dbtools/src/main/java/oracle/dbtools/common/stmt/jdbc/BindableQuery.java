package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.Statement;

/**
 * A prepared query: bind its parameters by name, then run it.
 */
public interface BindableQuery extends Bindable, AutoCloseable
{
    /**
     * Closes the statement, and with it any result set it returned.
     *
     * @throws SQLException if it cannot be closed
     */
    @Override
    void close() throws SQLException;

    /**
     * Runs the query; inbound parameters never bound are bound to null first.
     *
     * @return the rows
     * @throws SQLException if the query fails
     */
    ResultSet executeQuery() throws SQLException;

    /**
     * The statement.
     *
     * @return the statement
     */
    Statement statement();
}
