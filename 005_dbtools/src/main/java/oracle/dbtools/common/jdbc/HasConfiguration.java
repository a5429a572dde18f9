package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Defines an object which is associated with a Configuration
 */
public interface HasConfiguration {

    /**
     * Identifier of the data source this object belongs to.
     */
    DataSourceIdentifier id();

    /**
     * Configuration backing that data source.
     */
    Configuration conf();

}
