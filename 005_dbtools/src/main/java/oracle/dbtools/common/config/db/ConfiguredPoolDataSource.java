package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A connection pool made from a {@link DatabasePoolConfiguration}, knowing the settings and
 * credentials it was made from and what its connections connect to.
 */
public interface ConfiguredPoolDataSource extends PoolDataSource, AutoCloseable
{
    /**
     * Releases the pool: connections still borrowed are given time to come back, then the pool is
     * destroyed.
     */
    @Override
    void close();

    /**
     * The settings the pool was made from.
     *
     * @return the settings
     */
    DatabasePoolConfiguration conf();

    /**
     * The credentials the pool connects with, including any administrator credentials.
     *
     * @return the credentials
     */
    ServiceCredentials credentials();

    /**
     * What the pool's connections connect to, as found when the pool was made.
     *
     * @return the descriptor
     */
    ConnectionDescriptor descriptor();

    /**
     * Whether the pool is running and can give connections.
     *
     * @return true when it can
     */
    boolean isValid();

    /**
     * The underlying connection pool, for its life cycle state and statistics.
     *
     * @return the pool, or null when it cannot be found
     */
    UniversalConnectionPool universalConnectionPool();
}
