/*
 * Turns a remote mapping into a JDBC pool locator. The constructor builds a REMOTE-typed data
 * source identifier from the mapping's pool name, container and schema. It also wraps the pool's
 * settings together with the response's entity version. After that the getters only return these
 * fixed values.
 */
package oracle.dbtools.jdbc.pools.remote;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;

class RemotePoolLocator implements JDBCPoolLocator {
    private final DataSourceIdentifier id;
    private final RemoteMapping mapping;
    private final VersionedConfiguration settings;

    RemotePoolLocator(RemoteMapping mapping, HttpEntityVersion entityVersion) {
        this.mapping = mapping;
        id = DataSourceIdentifier.builder(mapping.database.pool.name)
                              .poolType(PoolType.REMOTE)
                              .container(mapping.database.container)
                              .schema(mapping.database.schema)
                              .build();
        // The entity version comes from the response that carried this mapping, so these settings
        // stay tied to that response.
        this.settings = new VersionedConfiguration(mapping.database.pool.settings, entityVersion);
    }

    @Override
    public VersionedConfiguration conf() {
        return settings;
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public JDBCPoolFilter poolFilter() {
        return JDBCPoolFilter.NONE;
    }

    @Override
    public String toString() {
        return "RemotePoolLocator [id=" + id + ", mapping=" + mapping + "]";
    }
}
