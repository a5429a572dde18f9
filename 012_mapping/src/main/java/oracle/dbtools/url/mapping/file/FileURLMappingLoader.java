/*
 * Builds URL mappings from the pool configuration file and rebuilds them whenever the file's
 * modification time moves past the time of the last read. The constructor reads the file once, and
 * each load repeats the time check before handing the request to the current mapping set. Each
 * entry becomes a database mapping on a named PLSQL pool, with its schema optionally looked up
 * from an APEX workspace name, plus a request mapper chosen by the entry's type. The mapping set
 * and the read time are volatile and are replaced together in a synchronized block.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;
import oracle.dbtools.url.mapping.URLMappings;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;

@ApplicationScoped
@Provides
@Priority(3)
public class FileURLMappingLoader implements URLMappingLoader
{

    @Override
    public JDBCDataSource jdbcDataSource()
    {
        // Supplies no data source; only mappings come from the file.
        return null;
    }

    @Inject
    FileURLMappingLoader(Log log, PoolConfigs poolConfigs, DatabaseURLMappings dbMappings)
    {
        this.log = log;
        this.poolConfigs = poolConfigs;
        this.dbMappings = dbMappings;

        cache(this.poolConfigs);
    }

    @Override
    public URLMapping load(ServletRequest request)
    {
        // Example: read at time 1000, file touched to 2000, so the next request rebuilds. A
        // deleted file makes exists false, so the last mappings stay in use.
        if (poolConfigs.exists() && poolConfigs.lastModified() > lastRead)
        {
            cache(poolConfigs);
        }

        // Stays null until the file has existed at least once.
        if (mappings == null)
        {
            return null;
        }

        return mappings.map(request);
    }

    private void cache(PoolConfigs poolConfigs)
    {
        if (poolConfigs.exists())
        {
            URLMappings.Builder mappings = URLMappings.builder();
            try
            {
                // The list is read in full before any entry is processed. On an IOException
                // nothing is added, so an empty set is installed and lastRead moves on.
                Iterable<PoolMapping> poolMappings = poolConfigs.read();
                for (PoolMapping poolMapping : poolMappings)
                {
                    // An IllegalStateException from an entry is not caught here, so it leaves the
                    // cache method before the swap and the previous mappings remain.
                    process(mappings, poolMapping);
                }
            }
            catch (IOException e)
            {
                log.severe(e);
            }

            // switch the new configuration in while holding a lock
            synchronized (this)
            {
                this.mappings = mappings.build();
                // Taken after parsing, so a change made during the read is not seen until the file
                // is touched again.
                this.lastRead = poolConfigs.lastModified();
            }
        }
    }

    private void checkValueExists(String value, String name) {
        if (value == null) {
            // Message is the attribute name plus the suffix, for example "name attribute missing".
            throw new IllegalStateException(name + ATTRIBUTE_MISSING);
        }
    }

    private void process(URLMappings.Builder mappings, PoolMapping poolMapping)
    {
        final String name = poolMapping.poolName();
        final String schemaName = poolMapping.schemaName();
        final String pattern = poolMapping.pattern();
        final String serviceName = poolMapping.serviceName();
        final PoolMapping.MappingType type = poolMapping.type();
        checkValueExists(name, POOL_NAME);
        final DatabaseURLMapping.Builder builder = dbMappings.builder();
        final DataSourceTargets dataSources = dbMappings.dataSources();
        // Schema and service come straight from the entry and may be null.
        final DataSourceTarget target = dataSources.builder(PoolType.PLSQL, name).schema(schemaName).service(serviceName).build();
        final DataSourceTarget resolved = resolveApexWorkspaceMapping(target, poolMapping);
        RequestMappers mappers = dbMappings.requestMappers();
        builder.target(resolved).build();

        RequestMapper mapper = null;
        // Each type needs a pattern; the attribute named in the error is uri-pattern, base-path or
        // base-url to match.
        switch (type) {
            case REGEX:
                checkValueExists(pattern, URI_PATTERN);
                mapper = mappers.regex(pattern);
                break;
            case BASE_PATH:
                checkValueExists(pattern, BASE_PATH);
                mapper = mappers.basePath(pattern);
                break;
            case BASE_URL:
                checkValueExists(pattern, BASE_URL);
                // URI.create throws IllegalArgumentException when the pattern is not a valid URI.
                mapper = mappers.baseUrl(URI.create(pattern));
                break;
        }
        builder.mapper(mapper);
        mappings.add(builder.build());
    }

    /**
     * Only the APEX_WORKSPACE schema type changes the target; every other type returns it as
     * given.
     */
    private DataSourceTarget resolveApexWorkspaceMapping(final DataSourceTarget target, PoolMapping poolMapping) {
        DataSourceTarget result = target;
        switch (poolMapping.schemaType()) {
            case APEX_WORKSPACE:
                try {
                    // The lookup runs on the ORDS public user pool with the schema cleared, not on
                    // the entry's own schema.
                    DataSourceTarget publicUser = target.modify().poolType(PoolType.ORDS_PUBLIC_USER).schema(null).build();
                    try (Connection conn = publicUser.get()) {
                        // The name is upper-cased in SQL, so "dev" matches workspace DEV; only the
                        // first row is used.
                        try(PreparedStatement ps = conn.prepareStatement("select schema_name from ords_metadata.unified_pool_config where workspace_name = upper(?)")) {
                            ps.setString(1, poolMapping.workspaceName());
                            try(ResultSet rs = ps.executeQuery()){
                                if (rs.next()) {
                                    String schemaName = rs.getString(1);
                                    if (schemaName != null) {
                                        result = target.modify().schema(schemaName).build();
                                    } else {
                                        log.warning("Could not determine database schema used for APEX Workspace named: " + poolMapping.workspaceName());
                                    }
                                } else {
                                    log.warning("Could not find any APEX Workspace named: " + poolMapping.workspaceName());
                                }
                            }
                        }
                    }
                } catch (SQLException sqlException) {
                    // A failed lookup is logged, and the entry keeps its original target.
                    log.warning(sqlException);
                }
                break;
        }
        return result;
    }

    /**
     * Starts at -1, the value given for a missing file, so any existing file counts as newer.
     */
    private volatile long lastRead = -1L;
    private final Log log;
    private volatile URLMappings mappings;
    private final PoolConfigs poolConfigs;
    private final DatabaseURLMappings dbMappings;
    private static final String ATTRIBUTE_MISSING = " attribute missing";
    private static final String BASE_PATH = "base-path";
    private static final String BASE_URL = "base-url";
    private static final String POOL_NAME = "name";
    private static final String URI_PATTERN = "uri-pattern";
}
