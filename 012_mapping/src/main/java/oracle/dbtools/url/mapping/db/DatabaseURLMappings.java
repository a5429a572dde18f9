package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Entry point for the loaders that build {@link DatabaseURLMapping}s: gives the mapping builder,
 * the data source targets and the request mappers.
 */
@Provides
public class DatabaseURLMappings
{
    @Inject
    public DatabaseURLMappings(DatabaseURLMappingDependencies deps, DataSourceTargets dataSources)
    {
        this.deps = deps;
        this.dataSources = dataSources;
    }

    /**
     * A builder for a new mapping; without a mapper it matches every path.
     */
    public DatabaseURLMapping.Builder builder()
    {
        // Each call makes a new builder. All of them share the one dependencies object.
        return new DatabaseURLMappingImpl.Builder(deps);
    }

    public DataSourceTargets dataSources()
    {
        return dataSources;
    }

    public RequestMappers requestMappers()
    {
        // The same instance the dependencies carry, so mappers made here and inside mappings come
        // from one source.
        return deps.requestMappers;
    }

    private final DataSourceTargets dataSources;

    private final DatabaseURLMappingDependencies deps;
}
