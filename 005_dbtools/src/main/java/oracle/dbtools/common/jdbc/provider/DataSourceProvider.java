package oracle.dbtools.common.jdbc.provider;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DataSourceValidity;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * Gives the database pool of a data source identifier, making it when first asked.
 */
public interface DataSourceProvider extends DataSourceValidity
{
    /**
     * The pool of an identifier.
     *
     * @param id the identifier
     * @return the pool
     * @throws SQLException if the pool cannot be reached
     * @throws ConnectionPoolException if there is no such pool or it cannot be made
     */
    DatabasePool dataSource(DataSourceIdentifier id) throws SQLException, ConnectionPoolException;

    /**
     * Whether the identifier names a pool that exists, usable or not.
     *
     * @param id the identifier
     * @return true when it exists
     */
    boolean isPresent(DataSourceIdentifier id);

    /**
     * Whether the identifier names a pool that can give connections.
     *
     * @param id the identifier
     * @param logError whether to log why it cannot
     * @return true when it can
     */
    boolean isValid(DataSourceIdentifier id, boolean logError);

    /**
     * Redeclared from DataSourceValidity. It answers the same question as isPresent and isValid,
     * but as a MaybeValid rather than a boolean.
     */
    @Override
    MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
