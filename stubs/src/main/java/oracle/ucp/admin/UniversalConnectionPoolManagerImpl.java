// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.admin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * The pool manager of the JVM, one instance shared by every pool: a pool data source registers its
 * pool here when it starts.
 */
public final class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager
{
    private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

    private final ConcurrentMap<String, UniversalConnectionPool> pools = new ConcurrentHashMap<>();

    private UniversalConnectionPoolManagerImpl()
    {
    }

    @Override
    public void createConnectionPool(final UniversalConnectionPoolAdapter adapter)
            throws UniversalConnectionPoolException
    {
        final UniversalConnectionPool pool = adapter.createUniversalConnectionPool();
        final UniversalConnectionPool existing = this.pools.putIfAbsent(pool.getName(), pool);
        if (existing != null && existing != pool)
        {
            throw new UniversalConnectionPoolException("A connection pool named " + pool.getName() + " already exists");
        }
    }

    @Override
    public void destroyConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        final UniversalConnectionPool pool = this.getConnectionPool(name);
        pool.stop();
        this.pools.remove(name, pool);
    }

    @Override
    public UniversalConnectionPool getConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        final UniversalConnectionPool pool = name == null ? null : this.pools.get(name);
        if (pool == null)
        {
            throw new UniversalConnectionPoolException("No connection pool named " + name);
        }
        return pool;
    }

    @Override
    public String[] getConnectionPoolNames()
    {
        return this.pools.keySet().toArray(new String[0]);
    }

    @Override
    public void purgeConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        this.getConnectionPool(name).purge();
    }

    @Override
    public void startConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        this.getConnectionPool(name).start();
    }

    @Override
    public void stopConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        this.getConnectionPool(name).stop();
    }

    /**
     * @return the pool manager of this JVM
     * @throws UniversalConnectionPoolException declared as by the vendor's pool manager
     */
    public static UniversalConnectionPoolManager getUniversalConnectionPoolManager()
            throws UniversalConnectionPoolException
    {
        return INSTANCE;
    }
}
