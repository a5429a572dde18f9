/*
 * Handles a request to drop a pluggable database. It builds a drop statement from the PDB name and
 * a datafile action, defaulting to KEEP. The statement is wrapped in a JSON object with
 * "statementText" and an empty "binds" array. If getScript is true, that JSON is returned as is.
 * Otherwise it becomes the body of a copy of the request, JSONRecognizer parses it into a Script,
 * and SQLExecutor runs it. handle stores the SQLDependencies in a field that the later steps read,
 * so it must be called first.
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

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.DatafileAction;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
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
public class DropPDBHandlerImpl implements DropPDBHandler {
    /**
     * Set on each call to handle and read later for the connection, the logger and execution.
     */
    private SQLDependencies mutatedSqlDeps;
    private final HttpRequests requests;

    /**
     * Property keys. action names a DatafileAction constant.
     */
    private static final String PDB_NAME_BIND = "pdb_name";
    private static final String ACTION_BIND = "action";

    private static final String GET_SCRIPT = "getScript";

    @Inject
    DropPDBHandlerImpl(HttpRequests requests) {
        this.requests = requests;
    }

    /**
     * Handles the drop PDB operation. Gets the drop PDB statement and executes if getScript == false
     * @param req
     * @param resp
     * @param plainProperties
     * @param mSqlDeps
     * @throws IOException
     */
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties,
                       SQLDependencies mSqlDeps) throws IOException {
        // Must come first, because createRestSQLDefinition reads mutatedSqlDeps.conn.
        mutatedSqlDeps = mSqlDeps;

        String statement = "";
        try {
            // A SQLException from the generator becomes an InternalServerException. Other runtime
            // failures, such as a bad action name, are not caught here.
            statement = createRestSQLDefinition(plainProperties);
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }

        // Only "true" (any case) returns the definition without running it.
        if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
            resp.setContentType(ContentTypes.JSON.mediaType());
            ServletOutputStream os = resp.getOutputStream();
            os.print(statement);
            os.flush();
            return;
        }

        executeDropPDB(req, resp, statement);
    }

    /**
     * Executes drop PDB statement.
     * @param req
     * @param resp
     * @param statements
     * @throws IOException
     */
    private void executeDropPDB(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException {
        // The JSON definition becomes the body of the request copy, so JSONRecognizer parses it as
        // client input.
        HttpServletRequestBuilder builder = this.requests.modify(req);
        builder.body(StreamCopy.toInputStream(statements));
        HttpServletRequest mutatedRequest = builder.build();
        Script script = null;
        JSONRecognizer recognizer;
        try {
            recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
            script = recognizer.getScript();
        } catch (InputRecognitionException e) {
            throw new RuntimeException(e);
        }
        resp.setContentType(ContentTypes.JSON.mediaType());
        // Binds, result set metadata, statement information and statement text are all switched
        // off in the output.
        ResponseFormat responseFormat = (new ResponseFormatImpl.Builder()).setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to drop a pdb");
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Drop PDB statement executed");
    }

    /**
     * Creates the drop PDB REST SQL definition
     * @param plainProperties
     * @return
     */
    private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {
        // No presence check is made for pdb_name before it is handed to PDBNameValidator.
        PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)));
        DatafileAction action;
        // When the action key is absent, the datafiles are kept.
        if (!plainProperties.containsKey(ACTION_BIND)) {
            action = DatafileAction.KEEP; // default action
        } else {
            // Enum.valueOf needs the exact, case-sensitive constant name. For example, "KEEP"
            // matches, but "keep" throws IllegalArgumentException.
            action = DatafileAction.valueOf(CharUtils.chrAtoString(plainProperties.get(ACTION_BIND)));
        }

        // Builds the statement on the connection held by mutatedSqlDeps, so handle must have set
        // it.
        PDBScriptGenerator generator = new PDBScriptGenerator(this.mutatedSqlDeps.conn, false);
        String stmt = generator.getDropPDBScript(pdbName, action);


        // Construct response with an empty binds array
        JSONStreams jsonStreams = new JSONStreamsProvider();

        // Produces {"statementText": "<stmt>", "binds": []} in memory.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);

        jsonWriter.startObject();

        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);
        jsonWriter.propertyName("binds");

        jsonWriter.startArray();
        jsonWriter.endArray();

        jsonWriter.endObject();

        // Flushing pushes any buffered JSON into bos before toString decodes it with the platform
        // default charset.
        jsonWriter.flush();

        return bos.toString();
    }

    /**
     * Adds a bind to the result
     * @param jsonWriter
     * @param bindName
     * @param bindValue
     * @param bindType
     */
    private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
        // Writes one bind object with name, value and data_type. It belongs between startArray and
        // endArray.
        jsonWriter.startObject();
        jsonWriter.property("name", bindName);
        jsonWriter.property("value", bindValue);
        jsonWriter.property("data_type", bindType);
        jsonWriter.endObject();
    }
}
