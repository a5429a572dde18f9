package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Makes {@link DataSourceTarget}s: connection targets over the configured database pools.
 */
public interface DataSourceTargets
{
    /**
     * Starts a target on a pool.
     *
     * @param poolType the pool type
     * @param pool the pool name
     * @return the builder
     */
    DataSourceTarget.Builder builder(PoolType poolType, String pool);

    /**
     * The target an identifier names.
     *
     * @param id the identifier
     * @return the target
     */
    DataSourceTarget target(DataSourceIdentifier id);
}
