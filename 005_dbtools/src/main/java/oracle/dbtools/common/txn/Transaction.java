package oracle.dbtools.common.txn;

import java.sql.SQLException;

/**
 * A unit of database work: its statements commit or roll back together, and closing it releases
 * its connection.
 */
public interface Transaction extends AutoCloseable
{
    /**
     * Ends the transaction: rolls back uncommitted work and releases the connection.
     *
     * @throws SQLException if the connection cannot be released
     */
    @Override
    void close() throws SQLException;

    /**
     * Makes the work done so far permanent.
     *
     * @throws SQLException if the commit fails
     */
    void commit() throws SQLException;

    /**
     * Whether a statement that may change data has run since the last commit or rollback.
     *
     * @return true when there may be work to commit
     */
    boolean isModified();

    /**
     * Undoes the work done since the last commit.
     *
     * @throws SQLException if the rollback fails
     */
    void rollback() throws SQLException;
}
