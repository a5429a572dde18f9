package oracle.dbtools.dbapi.connections;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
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
 * The collaborators of the SQL script code, with the connection the pluggable database operations
 * run on: the container database administrator's ({@code cdb_admin}), which the URL mapping of a
 * legacy pool injects for the routes of the container administrator modules, or else the default
 * connection that a local or remote pool injects for every request (as {@code DataPumpServlet}
 * takes the default or else the {@code admin} connection).
 */
@Provides(CDBSQLDependencies.class)
public class CDBSQLDependencies extends SQLDependencies
{
    /**
     * Either connection is optional here, so a pool that injects only one of them can still build
     * this class.
     */
    @Inject
    public CDBSQLDependencies(Log log, @Optional @Named(NamedConnections.CDB_ADMIN) Connection cdbAdmin, @Optional Connection conn, JDBCStatements jdbc, Statements stmts,
            ExecutionTimers timers, ResourceModulePatterns routes, JDBCPagination pagination, JDBCCollectionResources resources,
            Configuration conf, JSONObjects jsonObjects, JSONStreams jsonStreams, ResourceIdentifiers ids, ResultSets resultSets,
            PathTemplates pathTemplates)
    {
        // The connection has to be chosen in a static helper, because the call to the superclass
        // must come first in the constructor.
        super(log, connection(cdbAdmin, conn), jdbc, stmts, timers, routes, pagination, resources, conf, jsonObjects, jsonStreams, ids, resultSets, pathTemplates);
    }

    private static Connection connection(Connection cdbAdmin, Connection conn)
    {
        // With neither connection injected, this fails as an unavailable dependency instead of
        // passing a null connection on to the superclass.
        if (cdbAdmin == null && conn == null)
        {
            throw DependencyNotAvailableException.notAvailable(CDBSQLDependencies.class);
        }
        // When both are present, the cdb_admin connection wins over the default one.
        return cdbAdmin == null ? conn : cdbAdmin;
    }
}
