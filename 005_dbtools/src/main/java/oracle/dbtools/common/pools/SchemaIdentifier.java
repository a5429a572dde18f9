package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Identifies a tenant of a pool (for example an APEX workspace) by the data source of its schema.
 */
public interface SchemaIdentifier
{
    /**
     * The data source identifier of the tenant's schema.
     */
    DataSourceIdentifier id();
}
