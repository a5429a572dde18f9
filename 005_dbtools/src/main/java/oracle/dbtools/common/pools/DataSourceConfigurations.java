package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The settings of the configured database pools.
 */
public interface DataSourceConfigurations
{
    /**
     * The settings of a pool.
     *
     * @param id the pool identifier
     * @return the settings, or null when the pool is not configured
     */
    Configuration conf(DataSourceIdentifier id);

    /**
     * The identifiers of the configured pools.
     *
     * @return the identifiers
     */
    Iterable<DataSourceIdentifier> dataSourceIdentifiers();
}
