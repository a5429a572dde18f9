package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Makes the connection pool of a {@link DatabasePoolConfiguration}. The settings are first checked
 * with a test connection ({@link ValidatedConnectionFactory}); then a pool is set up whose
 * connections come from the connection factory class the settings choose
 * ({@link ConnectionFactoryType}), with the URL, credentials and connection properties of the
 * settings, and the labeling callback that moves connections to the requested container and schema.
 * The pool is created and started at once, under a name unique to this load.
 * <p>
 * Pool sizes come from the settings {@code jdbc.InitialLimit}, {@code jdbc.MinLimit},
 * {@code jdbc.MaxLimit}, {@code jdbc.InactivityTimeout} (seconds),
 * {@code jdbc.MaxConnectionReuseCount}, {@code jdbc.MaxStatementsLimit} and
 * {@code jdbc.AbandonedConnectionTimeout} (seconds).
 */
@Provides
public class ConfiguredPoolDataSourceImplLoader
{
    /**
     * Creates the loader.
     *
     * @param log the log
     * @param pools names, tracks, watches and destroys pools
     * @param destroyTimeout how long a closed pool waits for borrowed connections before it is
     *            destroyed anyway
     */
    @Inject
    public ConfiguredPoolDataSourceImplLoader(final Log log, final PoolManager pools,
            @Named("db.poolDestroyTimeout") final TimeDuration destroyTimeout)
    {
        this.log = log;
        this.pools = pools;
        this.destroyTimeout = destroyTimeout;
    }

    /**
     * Makes the pool.
     *
     * @param conf the pool's settings
     * @return the pool
     * @throws ConnectionPoolException if the settings cannot give connections
     */
    public ConfiguredPoolDataSource load(final DatabasePoolConfiguration conf) throws ConnectionPoolException
    {
        final DataSourceIdentifier id = conf.id();
        // Each pool and each read of its settings gets its own wallet folder. The folder is worked
        // out before the test connection because the factory is built with it.
        final Path stagingFolder = conf.walletFolder(ValidatedConnectionFactory.stagingFolder(conf));
        final ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf, stagingFolder);
        // A failed test connection ends the load before a pool name is taken or a pool exists, so
        // nothing is left to destroy.
        if (!factory.isValid())
        {
            throw ConnectionPoolExceptions.from(id, conf, factory.error());
        }
        // A fresh name on every load lets a new pool for the same identifier be created while an
        // earlier one is still waiting out its destroy timeout.
        final String name = pools.uniquePoolName(id);
        try
        {
            final PoolDataSource ucp = PoolDataSourceFactory.getPoolDataSource();
            ucp.setConnectionPoolName(name);
            ConnectionFactoryType.connectionFactoryType(conf).configure(ucp, conf);
            sizes(ucp, conf);
            // The retry strategy and schema list are built on each load, so a pool made from
            // changed settings uses the new values.
            ucp.registerConnectionLabelingCallback(Connections.getInstance().callback(retries(), blackList(conf)));
            // The factory may hand back a different data source. The pool is started through ucp,
            // but the returned one is what gets tracked and wrapped.
            final PoolDataSource configured = factory.configure(ucp);
            // Starting before tracking means the pool manager already knows the name when the pool
            // is watched.
            start(ucp, name);
            final PoolDataSource tracked = pools.track(configured);
            log.fine("Created pool: " + name + " for: " + id);
            return new ConfiguredPoolDataSourceImpl(log, tracked, conf, factory.credentials(), factory.descriptor(),
                    pools, name, destroyTimeout);
        }
        catch (final SQLException | UniversalConnectionPoolException e)
        {
            // Setup errors from JDBC or the pool library become a ConnectionPoolException carrying
            // the identifier. An IllegalArgumentException from a malformed size setting is not
            // caught here and passes through as it is.
            throw ConnectionPoolExceptions.from(id, conf, e);
        }
    }

    /**
     * Schema names from db.proxyBlackList. Entries are trimmed, blank ones are skipped, and the
     * rest are upper-cased with Locale.ROOT so the result does not depend on the default locale.
     * For example " hr " becomes "HR". Duplicates collapse and first-seen order is kept.
     */
    private Set<String> blackList(final DatabasePoolConfiguration conf)
    {
        final Set<String> blackList = new LinkedHashSet<>();
        for (final String schema : Text.commaDelimited(conf.get("db.proxyBlackList", "")))
        {
            if (!schema.trim().isEmpty())
            {
                blackList.add(schema.trim().toUpperCase(Locale.ROOT));
            }
        }
        return blackList;
    }

    private RetryStrategy retries()
    {
        // Up to 3 retries, 100 ms apart.
        return new RetryStrategy.Builder().log(log).retryCount(RETRY_COUNT)
                .backOffInterval(new TimeDuration(RETRY_BACK_OFF_MILLISECONDS, TimeUnit.MILLISECONDS)).build();
    }

    /**
     * Settings left unset or blank take the defaults: initial 3, min 1, max 10, inactivity 1800 s
     * (30 minutes), reuse count 1000, statements 10, abandoned timeout 0.
     */
    private void sizes(final PoolDataSource ucp, final DatabasePoolConfiguration conf) throws SQLException
    {
        ucp.setInitialPoolSize(number(conf, "jdbc.InitialLimit", DEFAULT_INITIAL_LIMIT));
        ucp.setMinPoolSize(number(conf, "jdbc.MinLimit", DEFAULT_MIN_LIMIT));
        ucp.setMaxPoolSize(number(conf, "jdbc.MaxLimit", DEFAULT_MAX_LIMIT));
        ucp.setInactiveConnectionTimeout(number(conf, "jdbc.InactivityTimeout", DEFAULT_INACTIVITY_TIMEOUT));
        ucp.setMaxConnectionReuseCount(number(conf, "jdbc.MaxConnectionReuseCount", DEFAULT_REUSE_COUNT));
        ucp.setMaxStatements(number(conf, "jdbc.MaxStatementsLimit", DEFAULT_MAX_STATEMENTS));
        ucp.setAbandonedConnectionTimeout(number(conf, "jdbc.AbandonedConnectionTimeout", 0));
    }

    /**
     * Registers the pool with the pool manager and starts it, so it can be watched and destroyed
     * by name before its first connection is borrowed.
     */
    private static void start(final PoolDataSource ucp, final String name) throws UniversalConnectionPoolException
    {
        // Only pools the pool library can manage by name are registered and started. Any other
        // PoolDataSource is left as it is.
        if (ucp instanceof UniversalConnectionPoolAdapter)
        {
            final UniversalConnectionPoolManager manager = UniversalConnectionPoolManagerImpl
                    .getUniversalConnectionPoolManager();
            manager.createConnectionPool((UniversalConnectionPoolAdapter) ucp);
            // The pool must be created in the manager before it can be started by name.
            manager.startConnectionPool(name);
        }
    }

    /**
     * Reads a whole-number setting. A null or blank value gives the default, and surrounding
     * spaces are ignored, so " 12 " gives 12. A value such as "12.5" throws
     * IllegalArgumentException naming the setting. Negative numbers are not rejected here.
     */
    private static int number(final DatabasePoolConfiguration conf, final String name, final int defaultValue)
    {
        final String text = conf.get(name);
        if (text == null || text.trim().isEmpty())
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (final NumberFormatException e)
        {
            throw new IllegalArgumentException("The setting " + name + " is not a whole number: " + text, e);
        }
    }

    /**
     * A pool made by this loader. Closing it asks the pool manager to destroy the pool once its
     * borrowed connections are back, or once the destroy timeout has passed.
     */
    private static final class ConfiguredPoolDataSourceImpl extends PoolDataSourceThunk
            implements ConfiguredPoolDataSource
    {
        ConfiguredPoolDataSourceImpl(final Log log, final PoolDataSource delegate, final DatabasePoolConfiguration conf,
                final ServiceCredentials credentials, final ConnectionDescriptor descriptor, final PoolManager pools,
                final String name, final TimeDuration destroyTimeout)
        {
            super(log, delegate);
            this.conf = conf;
            this.credentials = credentials;
            this.descriptor = descriptor;
            this.pools = pools;
            this.name = name;
            this.destroyTimeout = destroyTimeout;
        }

        @Override
        public void close()
        {
            // A repeated close does nothing, so the destroy task is submitted once per pool.
            if (!closed)
            {
                closed = true;
                pools.destroyTask(name, destroyTimeout).submit();
                super.close();
            }
        }

        @Override
        public DatabasePoolConfiguration conf()
        {
            return conf;
        }

        @Override
        public ServiceCredentials credentials()
        {
            return credentials;
        }

        @Override
        public ConnectionDescriptor descriptor()
        {
            return descriptor;
        }

        @Override
        public boolean isValid()
        {
            // False right after close, even while the manager still holds the pool during the
            // destroy timeout.
            return !closed && pools.isValid(name);
        }

        @Override
        public String toString()
        {
            return "ConfiguredPoolDataSource [" + name + "]";
        }

        @Override
        public UniversalConnectionPool universalConnectionPool()
        {
            return pools.universalConnectionPool(name);
        }

        /**
         * Volatile so isValid on other threads sees a close.
         */
        private volatile boolean closed;
        private final DatabasePoolConfiguration conf;
        private final ServiceCredentials credentials;
        private final ConnectionDescriptor descriptor;
        private final TimeDuration destroyTimeout;
        private final String name;
        private final PoolManager pools;
    }

    private static final int DEFAULT_INACTIVITY_TIMEOUT = 1800;
    private static final int DEFAULT_INITIAL_LIMIT = 3;
    private static final int DEFAULT_MAX_LIMIT = 10;
    private static final int DEFAULT_MAX_STATEMENTS = 10;
    private static final int DEFAULT_MIN_LIMIT = 1;
    private static final int DEFAULT_REUSE_COUNT = 1000;
    private static final int RETRY_BACK_OFF_MILLISECONDS = 100;
    private static final int RETRY_COUNT = 3;

    private final TimeDuration destroyTimeout;
    private final Log log;
    private final PoolManager pools;
}
