package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;

/**
 * Runs statements in transactions on the connections of a principal's pool.
 */
public interface JDBCCallProvider
{
    /**
     * Prepares a call in a transaction; the transaction counts as modified.
     *
     * @param transaction the transaction
     * @param stmt the statement
     * @return the call, to bind and execute
     * @throws SQLException if it cannot be prepared
     */
    JDBCCall call(Transaction transaction, Statement stmt) throws SQLException;

    /**
     * The principal of the default pool.
     *
     * @return the principal
     */
    JDBCPrincipal defaultPoolPrincipal();

    /**
     * Prepares an insert that returns the values of generated columns.
     *
     * @param transaction the transaction
     * @param stmt the statement
     * @param generatedColumns the columns whose generated values are returned
     * @return the call
     * @throws SQLException if it cannot be prepared
     * @deprecated declare the generated columns on the statement instead
     */
    @Deprecated
    JDBCCall insert(Transaction transaction, Statement stmt, String... generatedColumns) throws SQLException;

    /**
     * The principal of a pool.
     *
     * @param id the pool identifier
     * @return the principal
     */
    JDBCPrincipal principal(DataSourceIdentifier id);

    /**
     * Prepares a query in a transaction.
     *
     * @param txn the transaction
     * @param stmt the statement
     * @param closeConnection whether closing the query ends the transaction
     * @return the query, to bind and execute
     * @throws SQLException if it cannot be prepared
     */
    JDBCQuery query(Transaction txn, Statement stmt, boolean closeConnection) throws SQLException;

    /**
     * Starts a transaction on a connection of the principal's pool.
     *
     * @param principal the principal: a {@link JDBCPrincipal}, or a compound principal holding one
     *            and optionally a proxy schema; the default pool otherwise
     * @return the transaction
     * @throws SQLException if no connection can be had
     */
    JDBCTransaction transaction(Principal principal) throws SQLException;
}
