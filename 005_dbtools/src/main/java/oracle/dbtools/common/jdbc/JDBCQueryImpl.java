package oracle.dbtools.common.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableQueryImpl;

/**
 * A query prepared in a transaction. When LOBs are to be cached, the rows are read into memory
 * at once, LOBs included, so they stay readable after the statement closes. Closing the query
 * closes the transaction too when asked to.
 */
class JDBCQueryImpl extends BindableQueryImpl implements JDBCQuery
{
    JDBCQueryImpl(final JDBCTransactionImpl txn, final PreparedStatement pStmt, final Statement stmt,
            final boolean cacheLobs, final boolean closeConnection)
    {
        super(pStmt, stmt);
        this.txn = txn;
        this.cacheLobs = cacheLobs;
        this.closeConnection = closeConnection;
    }

    @Override
    public void close() throws SQLException
    {
        try
        {
            // The transaction is closed in the finally block even when closing the statement
            // throws.
            super.close();
        }
        finally
        {
            if (closeConnection)
            {
                txn.close();
            }
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // With caching on, every row, LOBs included, is copied into memory. The caller gets a
        // CachedRowSet that no longer depends on the statement.
        final ResultSet rs = super.executeQuery();
        if (!cacheLobs)
        {
            return rs;
        }
        try
        {
            final CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
            cached.populate(rs);
            return cached;
        }
        finally
        {
            // The live result set is closed whether or not populating succeeds, so its cursor
            // never outlives this call.
            rs.close();
        }
    }

    private final boolean cacheLobs;
    private final boolean closeConnection;
    private final JDBCTransactionImpl txn;
}
