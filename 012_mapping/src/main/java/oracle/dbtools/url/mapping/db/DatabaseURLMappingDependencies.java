/*
 * Holds the five services a database URL mapping needs (log, request mappers, connection schema
 * type patterns, authenticated schemas and schema targets) as public final fields set once by
 * injection. DatabaseURLMappings hands this one object to each mapping builder it makes.
 */
package oracle.dbtools.url.mapping.db;

import javax.inject.Inject;

import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * The services every database URL mapping needs, gathered so they are passed around together.
 */
@Provides
public class DatabaseURLMappingDependencies
{
    /**
     * The injector supplies every argument; each is stored as given, so the fields never change
     * afterwards.
     */
    @Inject
    public DatabaseURLMappingDependencies(Log log, RequestMappers requestMappers, ConnectionSchemaTypePatterns connectionPatterns,
            JDBCAuthenticatedSchemas authenticatedSchemas, SchemaTargets schemas)
    {
        this.log = log;
        this.requestMappers = requestMappers;
        this.connectionPatterns = connectionPatterns;
        this.authenticatedSchemas = authenticatedSchemas;
        this.schemas = schemas;
    }

    public final JDBCAuthenticatedSchemas authenticatedSchemas;

    public final ConnectionSchemaTypePatterns connectionPatterns;

    public final Log log;

    /**
     * DatabaseURLMappings.requestMappers() returns this field.
     */
    public final RequestMappers requestMappers;

    public final SchemaTargets schemas;
}
