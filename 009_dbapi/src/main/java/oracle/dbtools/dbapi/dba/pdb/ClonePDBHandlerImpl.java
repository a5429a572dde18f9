/*
 * Handles a request to clone a pluggable database. It checks the request properties and has
 * PDBScriptGenerator build the clone statement. It then wraps that statement in a JSON object
 * holding "statementText" and an empty "binds" array. If getScript reads as true, that JSON is
 * written straight back to the client. Otherwise it becomes the body of a copy of the request,
 * JSONRecognizer parses it into a Script, and SQLExecutor runs it, writing the results as JSON.
 * handle stores the SQLDependencies it receives in a field that the private methods read later, so
 * it must set that field before calling either of them.
 */
package oracle.dbtools.dbapi.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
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
import oracle.dbtools.dbapi.dba.pdb.utils.Path;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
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
public class ClonePDBHandlerImpl implements ClonePDBHandler {
    /**
     * Injected under the name "db.wallet.cache" and passed unchanged to getClonePDBScript as its
     * last argument.
     */
    private final String walletCacheFolder;
    /**
     * Set on each call to handle. It supplies the connection for script generation and the logger
     * and dependencies for execution.
     */
    private SQLDependencies mutatedSqlDeps;
    private final HttpRequests requests;

    /**
     * Keys looked up in the plainProperties map. Each value is a char array that
     * CharUtils.chrAtoString turns into text before parsing.
     */
    private static final String PDB_NAME_BIND = "pdb_name";
    private static final String CLONE_PDB_NAME = "clonePDBName";
    private static final String SPARSE_CLONE_PATH = "sparseClonePath";
    private static final String FILENAME_CONVERSION = "fileNameConversions";
    private static final String UNLIMITED_STORAGE = "unlimitedStorage";
    private static final String REUSE_TEMP_FILE = "reuseTempFile";
    private static final String TOTAL_SIZE = "totalSize";
    private static final String TEMP_SIZE = "tempSize";
    private static final String TDE_PASS = "tdePassword";
    private static final String GET_SCRIPT = "getScript";

    /**
     * The HttpRequests helper is used only to make a modified copy of the incoming request with a
     * new body.
     */
    @Inject
    ClonePDBHandlerImpl(HttpRequests requests, @Named("db.wallet.cache") String walletCacheFolder) {
        this.requests = requests;
        this.walletCacheFolder = walletCacheFolder;
    }

    /**
     * Handles the clone PDB operation. Gets the clone PDB statement and executes if getScript == false
     * @param req
     * @param resp
     * @param plainProperties
     * @param mSqlDeps
     * @throws IOException
     */
    @Override
    public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
        // Must come first: createRestSQLDefinition reads mutatedSqlDeps.conn, and executeClonePDB
        // reads its log.
        mutatedSqlDeps = mSqlDeps;

        String statement = "";
        try {
            // A SQLException from script generation becomes an InternalServerException. A
            // BadRequestException from validation is not caught here and reaches the caller
            // unchanged.
            statement = createRestSQLDefinition(plainProperties);
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }

        // Boolean.valueOf is true only for the text "true", ignoring case. Any other text, such as
        // "yes" or "1", counts as false and the statement is executed.
        if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
            resp.setContentType(ContentTypes.JSON.mediaType());
            ServletOutputStream os = resp.getOutputStream();
            // The client receives the whole JSON definition, {"statementText": ..., "binds": []},
            // not just the bare SQL text.
            os.print(statement);
            os.flush();
            return;
        }

        executeClonePDB(req, resp, statement);
    }

    /**
     * Executes a clone PDB statement.
     * @param req
     * @param resp
     * @param statements
     * @throws IOException
     */
    private void executeClonePDB(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException {
        // The JSON definition replaces the request body, so JSONRecognizer reads it as if the
        // client had posted it.
        HttpServletRequestBuilder builder = this.requests.modify(req);
        builder.body(StreamCopy.toInputStream(statements));
        HttpServletRequest mutatedRequest = builder.build();
        Script script = null;
        JSONRecognizer recognizer;
        try {
            recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
            script = recognizer.getScript();
        } catch (InputRecognitionException e) {
            // Recognition failures are rethrown unchecked, so they are not turned into a
            // BadRequestException here.
            throw new RuntimeException(e);
        }
        resp.setContentType(ContentTypes.JSON.mediaType());
        // Binds, result set metadata, statement information and statement text are all switched
        // off in the JSON output.
        ResponseFormat responseFormat = (new ResponseFormatImpl.Builder()).setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
        // The writer is given the original request and response, not the modified request.
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to clone a pdb");
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Clone PDB statement executed");
    }

    /**
     * Creates the clone PDB REST SQL definition
     * @param plainProperties
     * @return
     */
    private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {
        // Validation runs before any validator is built, so a missing required key produces a
        // bad-request error before anything else is parsed.
        this.validateParameters(plainProperties);

        // The target name comes from clonePDBName and the source PDB from pdb_name. Both go
        // through PDBNameValidator.
        PDBNameValidator clonePdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(CLONE_PDB_NAME)));

        // Data source
        PDBNameValidator sourcePDB = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)));

        // File Locations
        FileNameConversion filenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get(FILENAME_CONVERSION)));
        // As with getScript, only "true" (any case) enables these flags. Any other text leaves
        // them false.
        boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
        boolean reuseTempFile = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE)));
        // validateParameters does not require totalSize or tempSize, so these values reach
        // StorageSize even when the keys are absent from the map.
        StorageSize totalSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE)));
        StorageSize tempSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE)));

        // Optional fields
        PasswordValidator tdePassword = null;
        Path sparseClonePath = null;
        // The TDE password is used only when the key exists and its text is non-empty. Otherwise
        // null goes to the generator. The raw char array is passed on, not the converted string.
        if (plainProperties.containsKey(TDE_PASS) && !NullOrEmpty.nullOrEmpty(CharUtils.chrAtoString(plainProperties.get(TDE_PASS)))) {
            tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS));
        }
        // The sparse clone path follows the same rule: it stays null when the key is absent or its
        // text is empty.
        if (plainProperties.containsKey(SPARSE_CLONE_PATH)) {
            String sparseClonePathCandidate = CharUtils.chrAtoString(plainProperties.get(SPARSE_CLONE_PATH));
            if (!NullOrEmpty.nullOrEmpty(sparseClonePathCandidate)) {
                sparseClonePath = new Path(sparseClonePathCandidate);
            }

        }

        // The generator runs against the connection held by mutatedSqlDeps, so handle must have
        // set that field already.
        PDBScriptGenerator generator = new PDBScriptGenerator(this.mutatedSqlDeps.conn, false);
        String stmt = generator.getClonePDBScript(clonePdbName, sourcePDB, sparseClonePath, filenameConversion,
                unlimitedStorage, reuseTempFile, totalSize, tempSize, tdePassword, walletCacheFolder);

        // Construct response with an empty binds array
        JSONStreams jsonStreams = new JSONStreamsProvider();

        // The definition is written into an in-memory buffer with the shape {"statementText":
        // "<stmt>", "binds": []}.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);

        jsonWriter.startObject();

        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);
        jsonWriter.propertyName("binds");

        jsonWriter.startArray();
        jsonWriter.endArray();

        jsonWriter.endObject();

        // Flushing pushes any buffered JSON into bos before it is read back.
        jsonWriter.flush();

        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return bos.toString();
    }

    /**
     * Validates the required parameters
     * @param plainProperties
     */
    private void validateParameters(Map<String, char[]> plainProperties) {
        // Only the presence of a key is checked, not its content. The keys are tested in order
        // pdb_name, clonePDBName, fileNameConversions, and the first one missing sets the message
        // key.
        if (!plainProperties.containsKey(PDB_NAME_BIND))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired",
                                    "Invalid request parameters")));

        if (!plainProperties.containsKey(CLONE_PDB_NAME))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "ClonePDBNameRequired",
                                    "Invalid request parameters")));

        if (!plainProperties.containsKey(FILENAME_CONVERSION))
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "FileNameConversionsRequired",
                                    "Invalid request parameters")));
    }

    /**
     * Adds a bind to the result
     * @param jsonWriter
     * @param bindName
     * @param bindValue
     * @param bindType
     */
    private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
        // Writes one bind as {"name", "value", "data_type"}. It belongs between startArray and
        // endArray of the binds array.
        jsonWriter.startObject();
        jsonWriter.property("name", bindName);
        jsonWriter.property("value", bindValue);
        jsonWriter.property("data_type", bindType);
        jsonWriter.endObject();
    }
}
