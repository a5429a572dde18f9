package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

/**
 * Prepares {@link Statement}s on JDBC connections.
 */
public interface JDBCStatements
{
    /**
     * A script of several statements.
     *
     * @param text the script
     * @return the script, to run on a connection
     */
    JDBCBatchStatements batchStatements(CharSequence text);

    /**
     * Prepares a call.
     *
     * @param conn the connection
     * @param stmt the statement
     * @return the call, to bind and execute
     * @throws SQLException if it cannot be prepared
     */
    BindableCall call(Connection conn, Statement stmt) throws SQLException;

    /**
     * Prepares a query.
     *
     * @param conn the connection
     * @param stmt the statement
     * @return the query, to bind and execute
     * @throws SQLException if it cannot be prepared
     */
    BindableQuery query(Connection conn, Statement stmt) throws SQLException;

    /**
     * Wraps a JDBC statement already prepared and bound.
     *
     * @param stmt the statement
     * @return the query
     */
    QueryStatement query(PreparedStatement stmt);
}
