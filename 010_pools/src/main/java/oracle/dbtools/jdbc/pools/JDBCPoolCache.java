package oracle.dbtools.jdbc.pools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.config.db.DatabasePoolLoader;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Keeps the pools made for {@link JDBCPoolLocator}s, one per pool identifier. When the settings a
 * locator gives change (for example {@code pool.xml} was edited), a new pool is made from them and
 * the old one is closed. A pool that cannot be made is not kept, so it is tried again on the next
 * request.
 */
@Provides
@ApplicationScoped
public class JDBCPoolCache implements Lifecycle
{
    @Inject
    public JDBCPoolCache(Log log, TimingClock clock, ConfiguredPoolDataSourceImplLoader loader)
    {
        this.log = log;
        this.loader = new DatabasePoolLoader(log, clock, loader);
    }

    /**
     * The pool of the locator, made when it is first asked for or when its settings changed; null
     * when its settings cannot be read or used.
     *
     * @throws ConnectionPoolException when the pool cannot be made, for example because its
     *         database is down
     */
    public JDBCPool pool(JDBCPoolLocator locator)
    {
        DataSourceIdentifier id = locator.id();
        // Pools are keyed by the pool identifier, not the locator's id, so locators sharing a pool
        // identifier share one pool.
        DataSourceIdentifier key = id.poolIdentifier();
        Configuration conf;
        try
        {
            conf = locator.conf();
        }
        catch (RuntimeException e)
        {
            log.warning("Could not read the settings of the pool: " + id);
            log.warning(e);
            // Settings that cannot be read give null rather than an exception.
            return null;
        }
        if (conf == null)
        {
            return null;
        }
        // Locked so that the check, the making and the replacing happen as one step. Otherwise two
        // requests could both make a pool and one would never be closed.
        synchronized (pools)
        {
            JDBCPool existing = pools.get(key);
            // Reused only while the settings are equal to those the pool was made from.
            if (existing != null && conf.equals(existing.conf()))
            {
                return existing;
            }
            JDBCPool made;
            try
            {
                made = make(key, conf);
            }
            catch (ConnectionPoolException e)
            {
                // When new settings cannot connect but the old pool still works, the old pool
                // keeps serving. It stays stored with its old settings, so the next request tries
                // the new settings again.
                if (existing != null && existing.isValid())
                {
                    return existing;
                }
                throw e;
            }
            if (made == null)
            {
                // When the new settings cannot be used at all, the old pool serves if it still
                // works; otherwise there is no pool.
                return existing != null && existing.isValid() ? existing : null;
            }
            // The new pool is stored before the old one is closed.
            pools.put(key, made);
            if (existing != null)
            {
                log.fine("The settings of the pool: " + key + " changed, closing the old pool");
                close(existing);
            }
            return made;
        }
    }

    @Override
    public void shutdown()
    {
        synchronized (pools)
        {
            for (JDBCPool pool : pools.values())
            {
                close(pool);
            }
            pools.clear();
        }
    }

    @Override
    public void startup()
    {
    }

    private void close(JDBCPool pool)
    {
        try
        {
            pool.close();
        }
        catch (RuntimeException e)
        {
            // Close failures are only logged, so a replacement or a shutdown goes on.
            log.fine(e);
        }
    }

    private JDBCPool make(DataSourceIdentifier id, Configuration conf)
    {
        try
        {
            DatabasePoolConfiguration poolConf = DatabasePoolConfiguration.builder(id).conf(conf).build();
            DatabasePool pool = loader.load(poolConf);
            return new JDBCPool(id, conf, pool);
        }
        catch (RuntimeException e)
        {
            log.warning("Could not make the pool: " + id);
            log.warning(e);
            // Only connection failures propagate. Any other failure means the settings cannot be
            // used and gives null.
            if (e instanceof ConnectionPoolException)
            {
                throw e;
            }
            return null;
        }
    }

    private final DatabasePoolLoader loader;

    private final Log log;

    private final Map<DataSourceIdentifier, JDBCPool> pools = new ConcurrentHashMap<>();
}
