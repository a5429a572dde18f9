/*
 * Builds and runs the SQL that plugs in a pluggable database described by an XML file, for a
 * caller that has already extracted the request properties and prepared SQL dependencies. handle
 * stores those dependencies in a field that both script generation and execution read, so it must
 * be set before either runs. The properties are checked for required keys and converted into typed
 * values: name, file names, copy action, storage sizes and optional TDE credentials. These are
 * passed to PDBScriptGenerator, and the resulting statement is wrapped in a JSON definition with
 * an empty binds array. With getScript true the definition is returned; otherwise it becomes the
 * body of a rebuilt request that JSONRecognizer parses and SQLExecutor runs, writing results as
 * JSON.
 */
package oracle.dbtools.dbapi.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.CopyAction;
import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.Filename;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.dbapi.dba.pdb.utils.XMLFilename;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

@Provides
public class PlugPDBHandlerImpl implements PlugPDBHandler
{
  /**
   * Replaced on each handle call; it supplies the connection for script generation and the logger
   * and context for execution.
   */
  private SQLDependencies mutatedSqlDeps;
  private final HttpRequests requests;
  private static final String PDB_NAME_BIND = "pdb_name";
  private static final String AS_CLONE = "asClone";
  private static final String XML_FILENAME = "xmlFileName";
  private static final String SOURCE_FILENAME_CONVERSIONS = "sourceFileNameConversions";
  private static final String COPY_ACTION = "copyAction";
  private static final String FILE_NAME_CONVERSIONS = "fileNameConversions";
  private static final String UNLIMITED_STORAGE = "unlimitedStorage";
  private static final String REUSE_TEMP_FILE = "reuseTempFile";
  private static final String TOTAL_SIZE = "totalSize";
  private static final String TEMP_SIZE = "tempSize";
  private static final String TDE_IMPORT = "tdeImport";
  private static final String TDE_PASS = "tdePassword";
  private static final String TDE_KEYSTORE_PATH = "tdeKeystorePath";
  private static final String TDE_SECRET = "tdeSecret";
  private static final String GET_SCRIPT = "getScript";
  
  @Inject
  PlugPDBHandlerImpl(HttpRequests requests)
  {
    this.requests = requests;
  }
  
  @Override
  public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mutatedSqlDeps)
    throws IOException
  {
    // Must be assigned before createRestSQLDefinition, which reads this field's connection.
    this.mutatedSqlDeps = mutatedSqlDeps;
    
    String statement = "";
    try
    {
      statement = createRestSQLDefinition(plainProperties);
    }
    catch (SQLException e)
    {
      // Only SQLException becomes InternalServerException; BadRequestException from validation
      // propagates unchanged.
      throw new InternalServerException(e, new Reason[0]);
    }
    // Only "true" in any letter case returns the script; any other value runs it.
    if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("getScript"))))
    {
      resp.setContentType(ContentTypes.JSON.mediaType());
      ServletOutputStream os = resp.getOutputStream();
      os.print(statement);
      os.flush();
    }
    else
    {
      executePlugPDB(req, resp, statement);
    }
  }
  
  private void executePlugPDB(HttpServletRequest req, HttpServletResponse resp, String statements)
    throws IOException
  {
    // Rebuilds the request with the generated definition as its body so JSONRecognizer parses that
    // instead of the client's original JSON.
    HttpServletRequestBuilder builder = requests.modify(req);
    builder.body(StreamCopy.toInputStream(statements));
    HttpServletRequest mutatedRequest = builder.build();
    
    Script script = null;
    try
    {
      JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
      script = recognizer.getScript();
    }
    catch (InputRecognitionException e)
    {
      // Recognition failures are wrapped in an unchecked RuntimeException because this method
      // declares only IOException.
      throw new RuntimeException(e);
    }
    resp.setContentType(ContentTypes.JSON.mediaType());
    
    // All descriptive sections are turned off, leaving only execution results in the JSON
    // response.
    ResponseFormat responseFormat = new ResponseFormatImpl.Builder().setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
    SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
    SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
    
    mutatedSqlDeps.log.finest("Attempting to plug a pdb");
    // Runs against the stored dependencies but writes through the original request and response,
    // not the rebuilt one.
    sqlExecutor.executeScript(script, writer, req, resp);
    mutatedSqlDeps.log.finest("Plug PDB statement executed");
  }
  
  private String createRestSQLDefinition(Map<String, char[]> plainProperties)
    throws IOException, SQLException
  {
    // Required keys are checked first, so missing inputs give a 400 before any conversion or
    // generator call.
    validateParameters(plainProperties);
    
    PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get("pdb_name")));
    // Like the other flags below, asClone is false unless the value is "true" in any letter case.
    boolean asClone = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("asClone")));
    XMLFilename xmlFilename = new XMLFilename(CharUtils.chrAtoString(plainProperties.get("xmlFileName")));
    FileNameConversion sourceFilenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get("sourceFileNameConversions")));
    // CopyAction.valueOf needs the exact constant name; an unknown value throws
    // IllegalArgumentException, which is not caught here.
    CopyAction copyAction = CopyAction.valueOf(CharUtils.chrAtoString(plainProperties.get("copyAction")));
    FileNameConversion filenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get("fileNameConversions")));
    boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("unlimitedStorage")));
    boolean reuseTempFile = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("reuseTempFile")));
    // Both sizes are wrapped even when unlimitedStorage is true, and validation requires these
    // keys only when it is false.
    StorageSize totalSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get("totalSize")));
    StorageSize tempSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get("tempSize")));
    boolean tdeImport = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("tdeImport")));
    
    // The three TDE values stay null unless tdeImport is true. Validation never requires their
    // keys, so with tdeImport true they may be built from absent entries.
    PasswordValidator tdePassword = null;
    Filename tdeKeystorePath = null;
    PasswordValidator tdeSecret = null;
    if (tdeImport)
    {
      // Passwords are passed as the raw char arrays from the map, while the other values go
      // through CharUtils.chrAtoString.
      tdePassword = new PasswordValidator(plainProperties.get("tdePassword"));
      tdeKeystorePath = new Filename(CharUtils.chrAtoString(plainProperties.get("tdeKeystorePath")));
      tdeSecret = new PasswordValidator(plainProperties.get("tdeSecret"));
    }
    PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn, false);
    // The arguments are positional and of repeated types: two FileNameConversion, two StorageSize
    // and two PasswordValidator. Swapping a pair would still compile but produce the wrong script.
    String stmt = generator.getPlugPDBScript(pdbName, asClone, xmlFilename, sourceFilenameConversion, copyAction, filenameConversion, unlimitedStorage, reuseTempFile, totalSize, tempSize, tdeImport, tdePassword, tdeKeystorePath, tdeSecret);
    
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
  
  /**
   * Emits a single bind object with name, value and data_type properties into an open JSON array.
   */
  private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType)
  {
    jsonWriter.startObject();
    jsonWriter.property("name", bindName);
    jsonWriter.property("value", bindValue);
    jsonWriter.property("data_type", bindType);
    jsonWriter.endObject();
  }
  
  /**
   * The five required keys are checked in order, and the first missing one is reported. For
   * example, a body lacking both xmlFileName and copyAction gets XMLFilenameRequired.
   */
  private void validateParameters(Map<String, char[]> plainProperties)
  {
    if (!plainProperties.containsKey("pdb_name")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "PDBNameRequired", "Invalid request parameters", new Object[0])) });
    }
    if (!plainProperties.containsKey("xmlFileName")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "XMLFilenameRequired", "Invalid request parameters", new Object[0])) });
    }
    if (!plainProperties.containsKey("sourceFileNameConversions")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "SourceFileNameConversionsRequired", "Invalid request parameters", new Object[0])) });
    }
    if (!plainProperties.containsKey("copyAction")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "CopyActionRequired", "Invalid request parameters", new Object[0])) });
    }
    if (!plainProperties.containsKey("fileNameConversions")) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "FileNameConversionsRequired", "Invalid request parameters", new Object[0])) });
    }
    // Unless unlimitedStorage is "true", both tempSize and totalSize are required. For example, if
    // unlimitedStorage is absent and only totalSize is sent, the request gets
    // InvalidStorage_TotalAndTempSizeRequired.
    boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get("unlimitedStorage")));
    if ((!unlimitedStorage) && (
      (!plainProperties.containsKey("tempSize")) || (!plainProperties.containsKey("totalSize")))) {
      throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(oracle.dbtools.dbapi.DBAPIMessages.class, "InvalidStorage_TotalAndTempSizeRequired", "Invalid request parameters", new Object[0])) });
    }
  }
}
