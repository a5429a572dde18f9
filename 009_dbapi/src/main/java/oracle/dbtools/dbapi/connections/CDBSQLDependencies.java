package oracle.dbtools.dbapi.connections;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The collaborators of the SQL script code, with the connection of the container database
 * administrator ({@code cdb_admin}), which the pluggable database operations run on.
 */
@Provides(CDBSQLDependencies.class)
public class CDBSQLDependencies extends SQLDependencies
{
    @Inject
    public CDBSQLDependencies(Log log, @Named(NamedConnections.CDB_ADMIN) Connection conn, JDBCStatements jdbc, Statements stmts,
            ExecutionTimers timers, ResourceModulePatterns routes, JDBCPagination pagination, JDBCCollectionResources resources,
            Configuration conf, JSONObjects jsonObjects, JSONStreams jsonStreams, ResourceIdentifiers ids, ResultSets resultSets,
            PathTemplates pathTemplates)
    {
        super(log, conn, jdbc, stmts, timers, routes, pagination, resources, conf, jsonObjects, jsonStreams, ids, resultSets, pathTemplates);
    }
}
