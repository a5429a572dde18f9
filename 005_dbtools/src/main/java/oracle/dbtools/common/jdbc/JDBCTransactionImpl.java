package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A transaction on one connection, with the statement timeout and row limit its statements get.
 * Auto-commit is turned off when the transaction starts; closing it rolls back work not committed
 * and closes the connection.
 */
class JDBCTransactionImpl implements JDBCTransaction
{
    JDBCTransactionImpl(final Connection conn, final int statementTimeout, final int maxRows,
            final JDBCMetricsPrincipal metrics) throws SQLException
    {
        this.conn = conn;
        this.statementTimeout = statementTimeout;
        this.maxRows = maxRows;
        // Statements must not commit one by one, because close depends on rolling back uncommitted
        // work.
        if (conn.getAutoCommit())
        {
            conn.setAutoCommit(false);
        }
        JDBCMetricsPrincipal.set(conn, metrics);
    }

    @Override
    public void close() throws SQLException
    {
        // A second close does nothing.
        if (closed)
        {
            return;
        }
        // The flag is set before the rollback, so a rollback that throws still leaves the
        // transaction closed and a later close does not retry it.
        closed = true;
        try
        {
            // A rollback happens only if a changing statement ran since the last commit or
            // rollback. The connection is closed in finally even if the rollback throws.
            if (modified)
            {
                conn.rollback();
            }
        }
        finally
        {
            conn.close();
        }
    }

    @Override
    public void commit() throws SQLException
    {
        conn.commit();
        // The flag is cleared only after commit returns. If commit throws, it stays set and close
        // rolls back.
        modified = false;
    }

    @Override
    public Connection connection()
    {
        return conn;
    }

    @Override
    public boolean isModified()
    {
        return modified;
    }

    @Override
    public void rollback() throws SQLException
    {
        conn.rollback();
        modified = false;
    }

    @Override
    public String toString()
    {
        return "JDBCTransaction [modified=" + modified + ", closed=" + closed + "]";
    }

    /**
     * The row limit of queries.
     */
    int maxRows()
    {
        return maxRows;
    }

    /**
     * Records that a statement that may change data ran.
     */
    void modified()
    {
        modified = true;
    }

    /**
     * Prepares a statement: a callable one, so OUT parameters can be read, unless generated
     * columns are asked for.
     */
    PreparedStatement prepareCall(final String sql, final String[] generatedColumns) throws SQLException
    {
        if (closed)
        {
            throw new SQLException("The transaction is closed");
        }
        // A null or empty column list means a callable statement.
        if (generatedColumns == null || generatedColumns.length == 0)
        {
            return conn.prepareCall(sql);
        }
        return conn.prepareStatement(sql, generatedColumns);
    }

    /**
     * The timeout of statements, in seconds.
     */
    int statementTimeout()
    {
        return statementTimeout;
    }

    private boolean closed;
    private final Connection conn;
    private final int maxRows;
    private boolean modified;
    private final int statementTimeout;
}
