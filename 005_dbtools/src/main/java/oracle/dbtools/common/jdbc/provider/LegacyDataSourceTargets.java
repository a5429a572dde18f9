/*
 * Gives static and injected access to the single DataSourceTargets selected by setup; the instance
 * methods and instance() all forward to that shared delegate. Every access throws
 * IllegalStateException until setup has run, and again after teardown.
 */
package oracle.dbtools.common.jdbc.provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * Static access to {@link DataSourceTargets}.
 * <p>
 * Makes {@link DataSourceTargets} injectable.
 */
@Service
public class LegacyDataSourceTargets implements DataSourceTargets {

    @Override
    public DataSourceTarget.Builder builder(final PoolType poolType, final String pool) {
    	LegacyDataSourceTargets.checkSetup();
    	
        return LegacyDataSourceTargets.delegate.builder(poolType, pool);
    }

    @Override
    public DataSourceTarget target(final DataSourceIdentifier id) {
    	LegacyDataSourceTargets.checkSetup();
    	
        return LegacyDataSourceTargets.delegate.target(id);
    }

    /**
     * Injectable instance.
     * 
     * @return the instance
     */
    public static DataSourceTargets instance() {    	
    	LegacyDataSourceTargets.checkSetup();

        return LegacyDataSourceTargets.delegate;
    }

    /**
     * Setup the instance.
     * 
     * @param services to use
     */
    public static void setup(final InstanceLocator services) {
        final DataSourceTargets pools = Iterables.first(services.select(DataSourceTargets.class));
        Iterables.first(services.select(DataSourceProvider.class));

        // Replaces any earlier delegate, so a repeated setup simply takes over.
        LegacyDataSourceTargets.delegate = pools;
    }

    /**
     * Teardown the instance.
     */
    public static void teardown() {
    	LegacyDataSourceTargets.delegate = null;
    }
    
    /**
     * Ensure delegate instance is setup.
     */
    private static void checkSetup() {
    	if (null == delegate) {
    		throw new IllegalStateException();
    	}
    }

    /**
     * Volatile so that a delegate published by setup, or cleared by teardown, on one thread is
     * seen by calls on other threads.
     */
    private static volatile DataSourceTargets delegate;
}
