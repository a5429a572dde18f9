/*
 * Collects what SQL script handling needs, namely the connection, statement helpers, JSON objects,
 * path templates, pagination, collection resources, configuration and timers, all filled in once
 * by injection. The log, JSON streams, identifiers, result sets and pagination also go to the jdbc
 * Dependencies superclass.
 */
package oracle.dbtools.rest.script;

import java.sql.Connection;

import javax.inject.Inject;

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
import oracle.dbtools.rest.resource.jdbc.Dependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides(SQLDependencies.class)
public class SQLDependencies extends Dependencies {
  public final Connection conn;
  public final JDBCStatements jdbc;
  public final Statements stmts;
  public final JSONObjects jsonObjects;
  public final PathTemplates pathTemplates;
  public final JDBCPagination pagination;
  public final JDBCCollectionResources resources;
  public final Configuration conf;
  public final ExecutionTimers timers;
  /**
   * Name of a configuration key, kept as a constant for code that reads the configuration.
   */
  public static final String ACTIVE_FLAG = "restEnabledSql.active";

  /**
   * The container supplies every argument. Pagination is given both to the superclass and to this
   * class's own public field.
   */
  @Inject
  public SQLDependencies(Log log,
                         Connection conn,
                         JDBCStatements jdbc,
                         Statements stmts, 
                         ExecutionTimers timers,
                         ResourceModulePatterns routes,
                         JDBCPagination pagination,
                         JDBCCollectionResources resources,
                         Configuration conf, JSONObjects jsonObjects, JSONStreams jsonStreams,
                         ResourceIdentifiers ids, ResultSets resultSets, PathTemplates pathTemplates) {
    // The superclass must be initialised first; the fields below are then assigned from the same
    // arguments.
    super(log, jsonStreams, ids, resultSets, pagination);
    this.conn = conn;
    this.jdbc = jdbc;
    this.timers = timers;
    this.stmts = stmts;
    this.jsonObjects = jsonObjects;
    this.pathTemplates = pathTemplates;
    this.pagination = pagination;
    this.resources = resources;
    this.conf = conf;
  }
}
