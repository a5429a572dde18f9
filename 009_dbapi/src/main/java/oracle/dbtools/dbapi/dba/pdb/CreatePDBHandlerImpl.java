/*
 * Handles a request to create a pluggable database. It checks the request properties and has
 * PDBScriptGenerator build a create statement from the PDB name, admin credentials, file name
 * conversions, storage limits and an optional TDE password. The statement is wrapped in a JSON
 * object with "statementText" and an empty "binds" array. If getScript is true, that JSON is
 * returned as is. Otherwise it becomes the body of a copy of the request, JSONRecognizer parses it
 * into a Script, and SQLExecutor runs it, writing the results as JSON. handle stores the
 * SQLDependencies in a field that the later steps read, so it must be called first.
 */
package oracle.dbtools.dbapi.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.SchemaNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.http.errors.BadRequestException;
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
public class CreatePDBHandlerImpl implements CreatePDBHandler {
    /**
     * Set on each call to handle. It supplies the connection for script generation and the logger
     * and dependencies for execution.
     */
    private SQLDependencies mutatedSqlDeps;
    private final HttpRequests requests;

    /**
     * Keys looked up in plainProperties. Each value is a char array, converted to text with
     * CharUtils before parsing.
     */
    private static final String PDB_NAME_BIND = "pdb_name";
    private static final String ADMIN_USERNAME = "adminName";
    private static final String ADMIN_PASSWORD = "adminPwd";
    private static final String FILENAME_CONVERSION = "fileNameConversions";
    private static final String UNLIMITED_STORAGE = "unlimitedStorage";
    private static final String REUSE_TEMP_FILE = "reuseTempFile";
    private static final String TOTAL_SIZE = "totalSize";
    private static final String TEMP_SIZE = "tempSize";
    private static final String TDE_PASS = "tdePassword";
    private static final String GET_SCRIPT = "getScript";


    /**
     * The HttpRequests helper builds the modified request that carries the generated definition as
     * its body.
     */
    @Inject
    CreatePDBHandlerImpl(HttpRequests requests) {
        this.requests = requests;
    }

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
        // Must come before createRestSQLDefinition, which reads mutatedSqlDeps.conn.
        mutatedSqlDeps = mSqlDeps;

        // Unlike the clone and drop handlers, there is no SQLException wrapping here. Validation
        // failures propagate as BadRequestException.
        String statement = createRestSQLDefinition(plainProperties);

        // Only "true" (any case) returns the definition without running it. Any other text
        // executes the statement.
        if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
            resp.setContentType(ContentTypes.JSON.mediaType());
            ServletOutputStream os = resp.getOutputStream();
            // The client receives the JSON definition, not the bare SQL.
            os.print(statement);
            os.flush();
            return;
        }

        executePDBCreation(req, resp, statement);
    }

    private void executePDBCreation(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException {
        // The request copy carries the JSON definition as its body, so JSONRecognizer reads it as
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
            // Recognition failures surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        resp.setContentType(ContentTypes.JSON.mediaType());
        // Binds, result set metadata, statement information and statement text are all switched
        // off in the JSON output.
        ResponseFormat responseFormat = (new ResponseFormatImpl.Builder()).setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
        // Results are written to the original request and response pair, not the modified request.
        SQLResponseWriter writer = new JSONSQLWriter(req,resp, mutatedSqlDeps, responseFormat);
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to start a pdb");
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Start pdb statement executed");
    }

    private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException {
        // Runs first, so a missing required key or missing sizes give a bad-request error before
        // any parsing happens.
        this.validateParameters(plainProperties);

        PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)));
        SchemaNameValidator adminUsername = new SchemaNameValidator(CharUtils.chrAtoString(plainProperties.get(ADMIN_USERNAME)));
        // The admin password goes to PasswordValidator as the raw char array, without being
        // converted to a String first.
        PasswordValidator adminPassword = new PasswordValidator(plainProperties.get(ADMIN_PASSWORD));
        FileNameConversion filenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get(FILENAME_CONVERSION)));
        // Both flags are true only for the text "true", ignoring case.
        boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
        boolean reuseTempFile = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE)));
        // When unlimitedStorage is false, validation has already made sure both size keys are
        // present.
        StorageSize totalSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE)));
        StorageSize tempSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE)));

        // The TDE password stays null unless the key exists and its text is non-empty.
        PasswordValidator tdePassword = null;
        if (plainProperties.containsKey(TDE_PASS) && !NullOrEmpty.nullOrEmpty(CharUtils.chrAtoString(plainProperties.get(TDE_PASS)))) {
            tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS));
        }

        // Builds the statement on the connection held by mutatedSqlDeps. The second constructor
        // argument is false here, as in the other handlers.
        PDBScriptGenerator generator = new PDBScriptGenerator(this.mutatedSqlDeps.conn, false);

        String stmt = generator.getCreatePDBScript(pdbName, adminUsername, adminPassword, filenameConversion,
                unlimitedStorage, reuseTempFile, totalSize, tempSize, tdePassword);

        // Construct response with an empty binds array
        JSONStreams jsonStreams = new JSONStreamsProvider();

        // Produces {"statementText": "<stmt>", "binds": []} in an in-memory buffer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);

        jsonWriter.startObject();

        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);
        jsonWriter.propertyName("binds");

        jsonWriter.startArray();
        jsonWriter.endArray();

        jsonWriter.endObject();

        // Flushing pushes any buffered JSON into bos before toString reads it with the platform
        // default charset.
        jsonWriter.flush();

        return bos.toString();
    }

    /**
     * Checks pdb_name, adminName, adminPwd and fileNameConversions in that order, and the first
     * one missing sets the message key. Only presence is checked here; content is judged by the
     * validators later.
     */
    private void validateParameters(Map<String, char[]> plainProperties) {
        if (!plainProperties.containsKey(PDB_NAME_BIND))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired",
                                    "Invalid request parameters")));

        if (!plainProperties.containsKey(ADMIN_USERNAME))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "AdminUsernameRequired",
                                    "Invalid request parameters")));

        if (!plainProperties.containsKey(ADMIN_PASSWORD))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "AdminPasswordRequired",
                                    "Invalid request parameters")));

        if (!plainProperties.containsKey(FILENAME_CONVERSION))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "FileNameConversionsRequired",
                                    "Invalid request parameters")));

        // Size keys are required only when unlimitedStorage is not "true". For example,
        // unlimitedStorage "false" with totalSize but no tempSize fails with
        // InvalidStorage_TotalAndTempSizeRequired, while unlimitedStorage "true" needs neither
        // key.
        boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
        if (!unlimitedStorage) {
            if (!plainProperties.containsKey(TEMP_SIZE) || !plainProperties.containsKey(TOTAL_SIZE))
                throw new BadRequestException(
                        Reason.reason("request",
                                new TranslatableMessage(DBAPIMessages.class, "InvalidStorage_TotalAndTempSizeRequired",
                                        "Invalid request parameters")));
        }
    }

    /**
     * Writes one bind object with name, value and data_type. It belongs inside the binds array.
     */
    private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
        jsonWriter.startObject();
        jsonWriter.property("name", bindName);
        jsonWriter.property("value", bindValue);
        jsonWriter.property("data_type", bindType);
        jsonWriter.endObject();
    }
}
