package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.HasConfiguration;

/**
 * Makes pools. A pool is made from a {@link DatabasePoolConfiguration}; the other forms of
 * {@code load} first obtain one, by identifier from the configured pools, or from settings the
 * caller holds.
 *
 * @param <T> the kind of pool made
 */
public abstract class ConfiguredPoolDataSourceLoader<T extends ConfiguredPoolDataSource>
{
    /**
     * Creates the loader.
     *
     * @param confs where configurations come from; may be null for a loader that only makes pools
     *            from configurations it is given
     */
    protected ConfiguredPoolDataSourceLoader(final DatabasePoolConfigurations confs)
    {
        this.confs = confs;
    }

    /**
     * Makes a pool from its configuration.
     *
     * @param conf the configuration
     * @return the pool
     * @throws ConnectionPoolException if the pool cannot be made
     */
    public abstract T load(DatabasePoolConfiguration conf) throws ConnectionPoolException;

    /**
     * Makes the pool of a configured pool.
     *
     * @param id the pool identifier
     * @return the pool
     * @throws ConnectionPoolException if there is no such pool or it cannot be made
     */
    public T load(final DataSourceIdentifier id) throws ConnectionPoolException
    {
        if (confs == null)
        {
            // An IllegalStateException, not a ConnectionPoolException, because this is a setup
            // error rather than a pool failure.
            throw new IllegalStateException("No configured pools to load " + id + " from");
        }
        return load(confs.conf(id));
    }

    /**
     * Makes a pool from settings the caller holds.
     *
     * @param source the pool identifier and settings
     * @return the pool
     * @throws ConnectionPoolException if there are no settings or the pool cannot be made
     */
    public T load(final HasConfiguration source) throws ConnectionPoolException
    {
        // A pool configuration is used as it is, without a lookup.
        if (source instanceof DatabasePoolConfiguration)
        {
            return load((DatabasePoolConfiguration) source);
        }
        // Settings the caller holds are still resolved when this loader has no configured pools,
        // through a set of configurations with no source.
        final DatabasePoolConfigurations configurations = confs == null ? new DatabasePoolConfigurations(null) : confs;
        return load(configurations.conf(source));
    }

    private final DatabasePoolConfigurations confs;
}
