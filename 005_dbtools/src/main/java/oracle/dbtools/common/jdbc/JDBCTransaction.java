package oracle.dbtools.common.jdbc;

import java.sql.Connection;

import oracle.dbtools.common.txn.Transaction;

/**
 * A {@link Transaction} on a JDBC connection.
 */
public interface JDBCTransaction extends Transaction
{
    /**
     * The connection the work is done on.
     *
     * @return the connection
     */
    Connection connection();
}
