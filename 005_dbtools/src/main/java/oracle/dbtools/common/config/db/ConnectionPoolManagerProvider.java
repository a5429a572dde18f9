/*
 * Forwards each UniversalConnectionPoolManager call to the manager obtained from
 * UniversalConnectionPoolManagerImpl, so injected users and code that asks the library directly,
 * as the pool loader's start step does, work on the same pools by name. The provider keeps no
 * state of its own.
 */
package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Makes the process's connection pool manager injectable, for services such as
 * {@link DatabasePoolDestroyer} that take one. Every call goes to the manager the pool library
 * keeps for the process.
 */
@Provides(UniversalConnectionPoolManager.class)
public class ConnectionPoolManagerProvider implements UniversalConnectionPoolManager
{
    /**
     * Creates the provider.
     */
    @Inject
    public ConnectionPoolManagerProvider()
    {
    }

    @Override
    public void createConnectionPool(final UniversalConnectionPoolAdapter adapter)
            throws UniversalConnectionPoolException
    {
        // The pool is registered under the name its adapter carries; the by-name methods here,
        // such as startConnectionPool, use that name.
        manager().createConnectionPool(adapter);
    }

    @Override
    public void destroyConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        manager().destroyConnectionPool(name);
    }

    @Override
    public UniversalConnectionPool getConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        return manager().getConnectionPool(name);
    }

    @Override
    public String[] getConnectionPoolNames() throws UniversalConnectionPoolException
    {
        return manager().getConnectionPoolNames();
    }

    @Override
    public void purgeConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        manager().purgeConnectionPool(name);
    }

    @Override
    public void startConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        manager().startConnectionPool(name);
    }

    @Override
    public void stopConnectionPool(final String name) throws UniversalConnectionPoolException
    {
        manager().stopConnectionPool(name);
    }

    /**
     * Looked up on every call instead of kept in a field; the lookup itself may throw
     * UniversalConnectionPoolException, which each method passes on to its caller.
     */
    private static UniversalConnectionPoolManager manager() throws UniversalConnectionPoolException
    {
        return UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
    }
}
