/*
 * Unplugs a pluggable database through an HTTP request, or returns the SQL that would do it.
 * handle stores the request's SQL dependencies. createRestSQLDefinition then validates the
 * properties, asks PDBScriptGenerator for the unplug script and wraps it in a JSON document with
 * statementText and an empty binds array. When getScript is true that JSON is written straight to
 * the response. Otherwise executeUnplugPDB puts it in the request body, parses it into a Script
 * and runs it with SQLExecutor, which writes the results as JSON. The dependencies field must be
 * set before either helper runs, since both read it.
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
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.Filename;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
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
public class UnPlugPDBHandlerImpl implements UnplugPDBHandler {
	/**
	 * Set by each handle call and read by the helpers it calls afterwards; it supplies the
	 * connection used both to generate and to execute the script.
	 */
	private SQLDependencies mutatedSqlDeps;
	private final HttpRequests requests;
    private static final String GET_SCRIPT = "getScript";
    private static final String PDB_NAME_BIND = "pdb_name";
    private static final String TDE_EXPORT = "tdeExport";
    private static final String TDE_KEYSTORE_PATH = "tdeKeystorePath";
    private static final String TDE_PASS = "tdePassword";
    private static final String TDE_SECRET = "tdeSecret";
    private static final String XML_FILENAME = "xmlFileName";
    
    @Inject
    UnPlugPDBHandlerImpl(HttpRequests requests) {
    	this.requests = requests;
    }

	@Override
    public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
       // Must come first, because createRestSQLDefinition reads the connection from this field.
       mutatedSqlDeps = mSqlDeps;
        
        String statement="";
        try {
        	statement = createRestSQLDefinition(plainProperties);
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        // Boolean.valueOf is true only for the text "true" in any letter case, so any other
        // getScript value leads to execution.
        if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
            resp.setContentType(ContentTypes.JSON.mediaType());
		    ServletOutputStream os = resp.getOutputStream();
		    os.print(statement);
		    os.flush();  
	    } else {
            executeUnplugPDB(req, resp, statement);
	    }
	}

	/**
	 * Writes one bind entry into an open array as an object with name, value and data_type keys.
	 */
	private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
		jsonWriter.startObject();
		jsonWriter.property("name",bindName);
		jsonWriter.property("value",bindValue);
		jsonWriter.property("data_type",bindType);
		jsonWriter.endObject();
	}
	
	/**
	 * Returns text shaped like {"statementText":"...","binds":[]}. A missing key or a value
	 * rejected by a validator raises BadRequestException before any script is generated.
	 */
	private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException  {
		validateParameters(plainProperties);
        
		PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)));
		XMLFilename xmlFilename = new XMLFilename(CharUtils.chrAtoString(plainProperties.get(XML_FILENAME)));
		boolean tdeExport = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(TDE_EXPORT)));
        PasswordValidator tdePassword = null;
        Filename tdeKeystorePath = null;
        PasswordValidator tdeSecret = null;
		// The three TDE values are read and validated only when tdeExport is true; otherwise null
		// is passed for each of them.
		if (tdeExport) {
            tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS));
            tdeKeystorePath = new Filename(CharUtils.chrAtoString(plainProperties.get(TDE_KEYSTORE_PATH)));
            tdeSecret = new PasswordValidator(plainProperties.get(TDE_SECRET));
        }
	
		
		PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn,false);
		String stmt = generator.getUnplugPDBScript(pdbName, xmlFilename, tdeExport, tdePassword, tdeKeystorePath, tdeSecret);
		
		JSONStreams jsonStreams = new JSONStreamsProvider();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
		jsonWriter.startObject();
		jsonWriter.propertyName("statementText");
		jsonWriter.value(stmt);
		jsonWriter.propertyName("binds");
		jsonWriter.startArray();
		jsonWriter.endArray();
		jsonWriter.endObject();
		jsonWriter.flush();

		return bos.toString();
	}
	
    /**
     * Sends the generated JSON through the same path as a REST-enabled SQL request, so statements
     * must have the form produced by createRestSQLDefinition.
     */
    private void executeUnplugPDB(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException {
        
       // The recognizer reads its input from the request body, so a modified copy of the request
       // carrying the JSON as its body is built.
       HttpServletRequestBuilder builder = requests.modify(req);
       builder.body(StreamCopy.toInputStream(statements));
       HttpServletRequest mutatedRequest = builder.build();
       Script script = null;
       try {
           JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(),mutatedSqlDeps, mutatedRequest);
           script = recognizer.getScript();
       } catch (InputRecognitionException e) {
    	   // A recognition failure is rethrown as an unchecked exception rather than turned into a
    	   // bad request response.
    	   throw new RuntimeException(e);
       }
       resp.setContentType(ContentTypes.JSON.mediaType());
       
       // Only statement results are reported; binds, result set metadata, statement text and
       // statement information are all switched off.
       ResponseFormat responseFormat = new ResponseFormatImpl.Builder().setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
       SQLResponseWriter writer = new JSONSQLWriter(req, resp,  mutatedSqlDeps,responseFormat);	   
       SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
  
       mutatedSqlDeps.log.finest("Attempting to unplug a pdb");
       sqlExecutor.executeScript(script, writer, req, resp);
       mutatedSqlDeps.log.finest("Unplug PDB statement executed");
    }
    
    /**
     * Checks only that both required keys are present; the format of their values is checked later
     * by PDBNameValidator and XMLFilename.
     */
    private void validateParameters(Map<String, char[]> plainProperties) {
        if(!plainProperties.containsKey(PDB_NAME_BIND)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired", "Invalid request parameters")));
        }

        if(!plainProperties.containsKey(XML_FILENAME)) {
        	throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "XMLFilenameRequired", "Invalid request parameters")));
        }
 	}
}
