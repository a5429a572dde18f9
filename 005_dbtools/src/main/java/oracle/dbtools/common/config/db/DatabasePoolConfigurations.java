package oracle.dbtools.common.config.db;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Turns the settings of a pool into a {@link DatabasePoolConfiguration} stamped with the time they
 * were read. The settings come either from a {@link DataSourceConfigurationsProvider} (configured
 * pools, looked up by identifier) or from the caller ({@link HasConfiguration}); in the second case
 * the settings last given for each pool are remembered, so {@link #confs()} can answer for them.
 */
public class DatabasePoolConfigurations
{
    /**
     * Creates configurations whose settings always come from the caller.
     *
     * @param clock the clock that stamps the configurations
     */
    public DatabasePoolConfigurations(final TimingClock clock)
    {
        this(clock, null);
    }

    /**
     * Creates configurations that look up configured pools.
     *
     * @param clock the clock that stamps the configurations
     * @param confs the configured pools, may be null
     */
    public DatabasePoolConfigurations(final TimingClock clock, final DataSourceConfigurationsProvider confs)
    {
        this.clock = clock;
        // Without a provider, settings given through conf(HasConfiguration) are remembered here,
        // so confs() can list them and answer for them; with a provider, nothing is ever
        // remembered.
        this.confs = confs == null ? new RememberedConfigurations() : confs;
    }

    /**
     * The clock that stamps the configurations.
     *
     * @return the clock
     */
    public TimingClock clock()
    {
        return clock;
    }

    /**
     * Where the current settings of each pool are found.
     *
     * @return the settings by pool identifier
     */
    public DataSourceConfigurations confs()
    {
        return confs;
    }

    /**
     * The configuration of a configured pool.
     *
     * @param id the pool identifier
     * @return the configuration
     * @throws oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException if the pool has no
     *             settings
     */
    public DatabasePoolConfiguration conf(final DataSourceIdentifier id)
    {
        final Configuration conf = confs.conf(id);
        if (conf == null)
        {
            throw ConnectionPoolExceptions.configurationDoesNotExist(id);
        }
        return configuration(id, conf);
    }

    /**
     * The configuration of a pool whose settings the caller holds.
     *
     * @param source the pool identifier and settings
     * @return the configuration
     * @throws oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException if there are no
     *             settings
     */
    public DatabasePoolConfiguration conf(final HasConfiguration source)
    {
        final Configuration conf = source.conf();
        if (conf == null)
        {
            throw ConnectionPoolExceptions.configurationDoesNotExist(source.id());
        }
        // Only the remembered store is written; a provider's settings are left as they are. The
        // settings are stored before the configuration is built, so confs() holds them even if
        // building fails.
        if (confs instanceof RememberedConfigurations)
        {
            ((RememberedConfigurations) confs).remember(source.id(), conf);
        }
        return configuration(source.id(), conf);
    }

    private DatabasePoolConfiguration configuration(final DataSourceIdentifier id, final Configuration conf)
    {
        // A null clock leaves the configuration without a creation time instead of failing.
        return DatabasePoolConfiguration.builder(id).conf(conf).created(clock == null ? null : clock.instant())
                .build();
    }

    /**
     * The settings last given by callers, by pool.
     */
    private static final class RememberedConfigurations implements DataSourceConfigurations
    {
        @Override
        public Configuration conf(final DataSourceIdentifier id)
        {
            // Keyed by pool identifier only, so identifiers sharing a pool identifier share one
            // entry. A null identifier has no settings.
            return id == null ? null : remembered.get(id.poolIdentifier());
        }

        @Override
        public Iterable<DataSourceIdentifier> dataSourceIdentifiers()
        {
            // A read-only live view of the keys, so it also shows pools remembered after it was
            // returned.
            return Collections.unmodifiableSet(remembered.keySet());
        }

        void remember(final DataSourceIdentifier id, final Configuration conf)
        {
            // A configuration is unwrapped to the settings it holds, so the store keeps plain
            // settings and a later lookup never wraps a configuration inside another. Later
            // settings for the same pool replace earlier ones.
            remembered.put(id.poolIdentifier(),
                    conf instanceof DatabasePoolConfiguration ? ((DatabasePoolConfiguration) conf).conf() : conf);
        }

        /**
         * Concurrent because several requests may remember and look up settings at the same time.
         */
        private final Map<DataSourceIdentifier, Configuration> remembered = new ConcurrentHashMap<>();
    }

    private final TimingClock clock;
    private final DataSourceConfigurations confs;
}
