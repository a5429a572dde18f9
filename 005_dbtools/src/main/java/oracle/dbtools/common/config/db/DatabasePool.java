package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A database pool as the rest of the product sees it: a {@link RefreshablePoolDataSource}, which
 * follows changes to the pool's settings, plus the question whether a container (pluggable
 * database) can be reached through it.
 */
public class DatabasePool extends PoolDataSourceThunk implements ConfiguredPoolDataSource
{
    /**
     * Wraps a pool.
     *
     * @param pool the pool
     */
    public DatabasePool(final RefreshablePoolDataSource pool)
    {
        super(pool);
        this.pool = pool;
    }

    @Override
    public DatabasePoolConfiguration conf()
    {
        return pool.conf();
    }

    /**
     * Whether connections can switch to the named container. No container always exists; on a
     * container database the switch is tried with a borrowed connection, so a pluggable database
     * created later is found. Containers found are remembered.
     *
     * @param container the container name, may be null
     * @return false when the database has no containers or no such container
     */
    public boolean containerExists(final String container)
    {
        if (container == null)
        {
            return true;
        }
        final ConnectionDescriptor descriptor = descriptor();
        // Without a descriptor, or on a database that is neither a container database nor able to
        // switch containers, no named container can be reached.
        if (descriptor == null || !descriptor.isCDB() && !descriptor.supportsContainerSwitch())
        {
            return false;
        }
        // Upper-cased so "pdb1" and "PDB1" share one entry.
        final String name = container.toUpperCase();
        if (existingContainers.contains(name))
        {
            return true;
        }
        // The probe goes to the container with the pool's own schema. schema(null) also clears any
        // password.
        final DataSourceIdentifier probe = pool.conf().id().modify().container(name).schema(null).build();
        try (Connection conn = pool.getConnection(probe.label()))
        {
            // Only containers that answered are remembered. A missing container is tried again on
            // every call, so one created later is found.
            existingContainers.add(name);
            return conn != null;
        }
        catch (final ConnectionLabelingException e)
        {
            // A labeling failure counts as missing only when its cause chain holds ORA-65011. Any
            // other failure counts as the container existing, and is not remembered.
            return !isMissingContainer(e.getCause());
        }
        catch (final SQLException e)
        {
            return !isMissingContainer(e);
        }
    }

    @Override
    public ServiceCredentials credentials()
    {
        return pool.credentials();
    }

    /**
     * The pool connections are borrowed from.
     *
     * @return the refreshable pool
     */
    public PoolDataSource dataSource()
    {
        return pool;
    }

    @Override
    public ConnectionDescriptor descriptor()
    {
        return pool.descriptor();
    }

    @Override
    public boolean isValid()
    {
        return pool.isValid();
    }

    @Override
    public String toString()
    {
        return "DatabasePool [" + pool.conf().id() + "]";
    }

    @Override
    public UniversalConnectionPool universalConnectionPool()
    {
        return pool.universalConnectionPool();
    }

    /**
     * Whether an error, or one of its causes, says the container does not exist (ORA-65011).
     */
    private static boolean isMissingContainer(final Throwable error)
    {
        // Stops at a cause that points to itself.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause())
        {
            if (t instanceof SQLException && SQLExceptions.getErrorCode((SQLException) t) == CONTAINER_DOES_NOT_EXIST)
            {
                return true;
            }
        }
        return false;
    }

    private static final int CONTAINER_DOES_NOT_EXIST = 65011;

    private final Set<String> existingContainers = ConcurrentHashMap.newKeySet();
    private final RefreshablePoolDataSource pool;
}
