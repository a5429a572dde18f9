package oracle.dbtools.common.pools;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes {@link DataSourceTarget}s whose connections come from the configured pools of a
 * {@link DataSourceProvider}.
 */
@Provides(DataSourceTargets.class)
public class DataSourceTargetsProvider implements DataSourceTargets
{
    /**
     * Creates the provider.
     *
     * @param log the log
     * @param dataSources the configured pools
     */
    @Inject
    public DataSourceTargetsProvider(final Log log, final DataSourceProvider dataSources)
    {
        // These suppliers always return the injected log and provider, so every target made here
        // shares the same two objects.
        this.deps = new DataSourceTargetImpl.Dependencies(() -> log, () -> dataSources);
    }

    @Override
    public DataSourceTarget.Builder builder(final PoolType poolType, final String pool)
    {
        // The builder starts from the pool name; the pool type is set on it afterwards.
        return DataSourceTargetImpl.builder(deps, pool).poolType(poolType);
    }

    @Override
    public DataSourceTarget target(final DataSourceIdentifier id)
    {
        return new DataSourceTargetImpl(deps, id);
    }

    private final DataSourceTargetImpl.Dependencies deps;
}
