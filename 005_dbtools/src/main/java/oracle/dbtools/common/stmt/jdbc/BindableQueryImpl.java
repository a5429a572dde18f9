package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

/**
 * A query prepared on a JDBC statement.
 */
public class BindableQueryImpl extends BindableBase implements BindableQuery
{
    /**
     * Wraps a prepared statement.
     *
     * @param preparedStatement the prepared statement of the encoded query text
     * @param stmt the query
     */
    public BindableQueryImpl(final PreparedStatement preparedStatement, final Statement stmt)
    {
        super(preparedStatement, stmt);
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // Must run before executing: it binds inbound parameters that were never bound to null.
        beforeExecute();
        return preparedStatement().executeQuery();
    }

    @Override
    public Statement statement()
    {
        return stmt;
    }
}
