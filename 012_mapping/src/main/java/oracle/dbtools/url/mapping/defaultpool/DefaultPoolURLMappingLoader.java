/*
 * Picks one database URL mapping from the default pools named "apex", once at construction, and
 * offers a JDBC data source over the ORDS public user pool. The constructor derives every
 * candidate target from one PLSQL target by changing only the pool type, plus a "pool-config"
 * variant. If that variant is present, neither field is set. Otherwise the first present candidate
 * becomes the mapping, and load hands it out only for requests its mapper matches.
 */
package oracle.dbtools.url.mapping.defaultpool;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;

@ApplicationScoped
@Provides
public class DefaultPoolURLMappingLoader implements URLMappingLoader
{
    private final DatabaseURLMapping mapping;
    private final JDBCDataSource jdbcDataSource;

    @Inject
    DefaultPoolURLMappingLoader(Log log, DatabaseURLMappings dbMappings)
    {
        DatabaseURLMapping mapping = null;
        JDBCDataSource jdbcDataSource = null;

        // if there is a default pool configured that can be used to service requests then
        // use it.  Otherwise we fall back to APEX.
        DataSourceTarget defaultPlsqlPool = dbMappings.dataSources().builder(PoolType.PLSQL, "apex").build();
        DataSourceTarget defaultSchemaPool = defaultPlsqlPool.modify().poolType(PoolType.ORDS_PUBLIC_USER).build();
        DataSourceTarget defaultApexListenerPool = defaultSchemaPool.modify().poolType(PoolType.APEX_LISTENER).build();
        DataSourceTarget defaultApexRestPool =  defaultApexListenerPool.modify().poolType(PoolType.APEX_REST_PUBLIC_USER).build();
        // Same pool type and name as the PLSQL target, with the pool renamed to "pool-config".
        DataSourceTarget poolConfig = defaultPlsqlPool.modify().pool("pool-config").build();
        if(poolConfig.isPresent())
        {
            log.info(poolConfig.id() + " is present, any default database pools will be ignored");
        }
        else
        {
            // Order sets priority: a present PLSQL pool wins even when the other pools are also
            // present.
            if (defaultPlsqlPool.isPresent())
            {
                mapping = dbMappings.builder().target(defaultPlsqlPool).build();
            }
            else if (defaultSchemaPool.isPresent())
            {
                mapping = dbMappings.builder().target(defaultSchemaPool).build();
            }
            else if (defaultApexListenerPool.isPresent() && defaultApexRestPool.isPresent())
            {
                mapping = dbMappings.builder().target(defaultApexListenerPool).build();
            }

            // This depends on the ORDS public user pool alone, whichever mapping was chosen, so a
            // data source can exist with no mapping.
            if(defaultSchemaPool.isValid())
            {
                jdbcDataSource = new JDBCDataSourceImpl(defaultSchemaPool);
            }
        }

        this.mapping = mapping;
        this.jdbcDataSource = jdbcDataSource;
    }

    @Override
    public JDBCDataSource jdbcDataSource()
    {
        return jdbcDataSource;
    }

    @Override
    public URLMapping load(ServletRequest request)
    {
        // Gives null when no default pool was found or the request does not match, so other
        // loaders can be tried.
        if (mapping != null && mapping.mapper().matches(request))
        {
            return mapping;
        }
        return null;
    }
}
