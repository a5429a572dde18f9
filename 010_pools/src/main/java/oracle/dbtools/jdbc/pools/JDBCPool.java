package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A connection pool made from the settings of a {@link JDBCPoolLocator}.
 */
public class JDBCPool
{
    JDBCPool(DataSourceIdentifier id, Configuration conf, DatabasePool pool)
    {
        this.id = id;
        this.conf = conf;
        this.pool = pool;
    }

    /**
     * The settings the pool was made from.
     */
    public Configuration conf()
    {
        return conf;
    }

    public DataSourceIdentifier id()
    {
        return id;
    }

    /**
     * Tells whether the pool can give connections.
     */
    public boolean isValid()
    {
        // A runtime failure counts as not valid, so callers get false rather than an exception.
        try
        {
            return pool.isValid();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    public DatabasePool pool()
    {
        return pool;
    }

    /**
     * Tells whether connections of the pool can switch to another container (pluggable database),
     * so a path segment can select a pluggable database.
     */
    public boolean supportsContainerSwitch()
    {
        try
        {
            // A descriptor that cannot be read counts as no switching.
            return pool.descriptor().supportsContainerSwitch();
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "JDBCPool [id=" + id + "]";
    }

    /**
     * Package-private so that only the pool cache closes pools.
     */
    void close()
    {
        pool.close();
    }

    private final Configuration conf;

    private final DataSourceIdentifier id;

    private final DatabasePool pool;
}
