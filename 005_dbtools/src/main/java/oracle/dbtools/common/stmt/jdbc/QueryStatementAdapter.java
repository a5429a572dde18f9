/*
 * Wraps an already prepared and bound JDBC statement as a QueryStatement: executeQuery() and
 * close() both go straight to that statement.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A {@link QueryStatement} over a JDBC prepared statement.
 */
class QueryStatementAdapter implements QueryStatement
{
    QueryStatementAdapter(final PreparedStatement stmt)
    {
        this.stmt = stmt;
    }

    @Override
    public void close() throws SQLException
    {
        stmt.close();
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        return stmt.executeQuery();
    }

    private final PreparedStatement stmt;
}
