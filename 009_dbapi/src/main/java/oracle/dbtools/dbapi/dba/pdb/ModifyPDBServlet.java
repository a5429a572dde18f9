/*
 * Handles the PDB status route: each request first goes to a resource-module delegate loaded from
 * a packaged module definition, and only requests the delegate declines reach the inherited
 * HttpServlet dispatch. A JSON POST is merged with the pdb_name bind from the URI and checked for
 * required keys. It is then turned by PDBScriptGenerator into a state-change statement, wrapped in
 * a JSON definition holding statementText and an empty binds array. When getScript is true that
 * definition is written back as-is. Otherwise it becomes the body of a rebuilt request that
 * JSONRecognizer parses and SQLExecutor runs, with results streamed out as JSON.
 */
package oracle.dbtools.dbapi.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBState;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBStateOption;
import oracle.dbtools.dbapi.queryutils.CDBQueryBase;
import oracle.dbtools.dbapi.util.JSONRequestParameters;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * The :pdb_name path segment surfaces as the pdb_name bind that doPost copies into the request
 * properties.
 */
@Dispatches({@PathTemplate(value = "/database/pdbs/:pdb_name/status", methods = {"GET", "POST"})})
@Provides({HttpServlet.class})
@BelongsTo("ords-db-api")
@DisabledBy({"database.api.management.services.disabled"})
public class ModifyPDBServlet
  extends CDBQueryBase
{
  // Built once in the constructor from the pluggable-database module definition, and consulted by
  // service before normal method dispatch.
  private final ResourceModuleDelegate delegate;
  private final JSONRequestParameters jsonParams;
  private final HttpRequests requests;
  // Supplies the connection used to generate the script and the logger and context used when
  // executing it.
  private final CDBSQLDependencies sqlDeps;
  public static final String URI = "/database/pdbs/:pdb_name/status";
  private static final String GET_SCRIPT = "getScript";
  private static final String OPTION = "modifyOption";
  private static final String PDB_NAME_BIND = "pdb_name";
  private static final long serialVersionUID = -6329335681243656217L;
  private static final String STATE = "state";
  
  @Inject
  ModifyPDBServlet(PathTemplates pathTemplates, JSONRequestParameters jsonParams, CDBSQLDependencies sqlDeps, HttpRequests requests, RoutePatterns routes, ResourceModuleDelegates resourceModules)
  {
    super(sqlDeps, requests, pathTemplates);
    this.jsonParams = jsonParams;
    this.sqlDeps = sqlDeps;
    this.requests = requests;
    try
    {
      // Loading the module definition can fail with IOException; it is rethrown unchecked as
      // InternalServerException, so the servlet is never built without a delegate.
      delegate = resourceModules.using(new String[] { "META-INF/modules/dbapi/sections/pluggable_database/database.pdbs.xml" });
    }
    catch (IOException e)
    {
      throw new InternalServerException(e, new Reason[0]);
    }
  }
  
  @Override
  public void service(ServletRequest req, ServletResponse resp)
    throws ServletException, IOException
  {
    // delegate.service returns false when it does not take the request, and only then does
    // HttpServlet route by method, reaching doPost for a POST.
    if (!delegate.service(req, resp)) {
      super.service(req, resp);
    }
  }
  
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // A prefix match lets a JSON content type carrying parameters, such as a charset suffix, pass.
    // A missing or non-JSON content type falls to the unsupported-media-type branch.
    if (req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType()))
    {
      Map<String, char[]> plainProperties = null;
      
      plainProperties = jsonParams.extractParameters(req);
      // The URI binds are written after the body's properties, so a pdb_name from the path
      // replaces any pdb_name sent in the JSON body.
      Map<String, Object> uriBinds = getBinds(req);
      for (String key : uriBinds.keySet()) {
        plainProperties.put(key, ((String)uriBinds.get(key)).toCharArray());
      }
      String statement = "";
      try
      {
        // Only SQLException from script generation becomes InternalServerException;
        // BadRequestException from validation is unchecked and propagates unchanged.
        statement = createRestSQLDefinition(plainProperties);
      }
      catch (SQLException e)
      {
        throw new InternalServerException(e, new Reason[0]);
      }
      // Boolean.valueOf is true only for "true" in any letter case, so any other value selects
      // execution rather than returning the script.
      if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("getScript"))))
      {
        resp.setContentType(ContentTypes.JSON.mediaType());
        ServletOutputStream os = resp.getOutputStream();
        // Writes the JSON definition itself, with statementText and empty binds, instead of
        // running it.
        os.print(statement);
        os.flush();
      }
      else
      {
        executeModifyPDB(req, resp, statement);
      }
    }
    else
    {
      throw new UnsupportedMediaTypeException(new Reason[0]);
    }
  }
  
  // Emits a single bind object with name, value and data_type properties into an open JSON array.
  private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType)
  {
    jsonWriter.startObject();
    jsonWriter.property("name", bindName);
    jsonWriter.property("value", bindValue);
    jsonWriter.property("data_type", bindType);
    jsonWriter.endObject();
  }
  
  private String createRestSQLDefinition(Map<String, char[]> plainProperties)
    throws IOException, SQLException
  {
    // Validation runs first, so a missing state or modifyOption gives a 400 before the enum
    // conversions below can fail.
    validateParameters(plainProperties);
    
    PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get("pdb_name")));
    // PDBState.valueOf needs the exact constant name; an unknown state throws
    // IllegalArgumentException, which is not caught here.
    PDBState targetState = PDBState.valueOf(CharUtils.chrAtoString(plainProperties.get("state")));
    String rawOption = CharUtils.chrAtoString(plainProperties.get("modifyOption"));
    if (rawOption != null) {
      // Spaces are turned into underscores so a client value written with spaces matches an enum
      // constant name, e.g. "X Y" looks up X_Y.
      rawOption = rawOption.replace(" ", "_");
    }
    PDBStateOption option = PDBStateOption.valueOf(rawOption);
    PDBScriptGenerator generator = new PDBScriptGenerator(sqlDeps.conn, false);
    String stmt = generator.getChangePDBStateScript(pdbName, targetState, option);
    
    JSONStreams jsonStreams = new JSONStreamsProvider();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
    
    jsonWriter.startObject();
    jsonWriter.propertyName("statementText");
    jsonWriter.value(stmt);
    jsonWriter.propertyName("binds");
    
    // The binds array is left empty; the generated statement text is sent with no separate bind
    // values.
    jsonWriter.startArray();
    
    jsonWriter.endArray();
    jsonWriter.endObject();
    jsonWriter.flush();
    
    // Converts the buffered bytes using the platform default charset.
    return bos.toString();
  }
  
  private void executeModifyPDB(HttpServletRequest req, HttpServletResponse resp, String statements)
    throws IOException
  {
    // Copies the incoming request but replaces its body with the generated definition, so
    // JSONRecognizer reads the statement and not the client's original parameters.
    HttpServletRequestBuilder builder = requests.modify(req);
    builder.body(StreamCopy.toInputStream(statements));
    HttpServletRequest mutatedRequest = builder.build();
    
    Script script = null;
    try
    {
      JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), sqlDeps, mutatedRequest);
      script = recognizer.getScript();
    }
    catch (InputRecognitionException e)
    {
      // Recognition failures are wrapped in an unchecked RuntimeException, since this method
      // declares only IOException.
      throw new RuntimeException(e);
    }
    resp.setContentType(ContentTypes.JSON.mediaType());
    
    // Binds, metadata, statement information and statement text are all switched off, so the
    // response carries only execution results.
    ResponseFormat responseFormat = new ResponseFormatImpl.Builder().setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
    SQLResponseWriter writer = new JSONSQLWriter(req, resp, sqlDeps, responseFormat);
    SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);
    
    sqlDeps.log.finest("Attempting to modify a pdb");
    // The original request and response are passed here; the rebuilt request was needed only to
    // feed the recognizer.
    sqlExecutor.executeScript(script, writer, req, resp);
    sqlDeps.log.finest("Modify PDB statement executed");
  }
  
  // Only the presence of the two keys is checked, not their values. pdb_name is not checked
  // because doPost always adds it from the URI.
  private void validateParameters(Map<String, char[]> plainProperties)
  {
    if (!plainProperties.containsKey("state")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "StateRequired", "Invalid request parameters", new Object[0])) });
    }
    if (!plainProperties.containsKey("modifyOption")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "OptionRequired", "Invalid request parameters", new Object[0])) });
    }
  }
}
