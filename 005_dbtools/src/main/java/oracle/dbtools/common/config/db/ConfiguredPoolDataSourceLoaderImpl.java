/*
 * Adapts the generic loader to plain pools: each load form of the base class ends in
 * load(DatabasePoolConfiguration), which passes the configuration unchanged to the wrapped loader.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * Makes plain pools through a {@link ConfiguredPoolDataSourceImplLoader}.
 */
class ConfiguredPoolDataSourceLoaderImpl extends ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSource>
{
    ConfiguredPoolDataSourceLoaderImpl(final DatabasePoolConfigurations confs,
            final ConfiguredPoolDataSourceImplLoader loader)
    {
        // confs may be null; loading by identifier then throws IllegalStateException.
        super(confs);
        this.loader = loader;
    }

    @Override
    public ConfiguredPoolDataSource load(final DatabasePoolConfiguration conf) throws ConnectionPoolException
    {
        return loader.load(conf);
    }

    private final ConfiguredPoolDataSourceImplLoader loader;
}
