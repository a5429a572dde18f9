/*
 * Runs a JDBC-batch data load into one database object. The constructor turns a string parameter
 * map, looked up without regard to key case, into delimited read settings and load settings, and
 * resolves the target schema. load() hands those settings, the connection, the target names and
 * both streams to a fresh LoadAPI and returns its exit code. The nested Builder only stores values
 * and passes them to the constructor, so all parsing and any parameter errors happen at build().
 */
package oracle.dbtools.common.jdbc.batch;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.data.loadservice.LoadAPI;
import oracle.dbtools.data.loadservice.LoadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;

class BatchLoadImpl implements BatchLoad {

    /**
     * Setters overwrite earlier values; anything never set reaches the constructor as null, and
     * build() may be called repeatedly with the current values.
     */
    static class Builder implements BatchLoad.Builder {

        private Map<String, String> columnAliases;
        private final Connection          conn;
        private final Logger              log;
        private String              objectName;
        private Map<String, String> parameters;
        private String              schemaName;

        Builder(Logger log, Connection conn) {
            this.log = log;
            this.conn = conn;
        }

        @Override
        public BatchLoad build() {
            return new BatchLoadImpl(log, conn, schemaName, objectName, parameters, columnAliases);
        }

        @Override
        public Builder columnAliases(Map<String, String> columnAliases) {
            this.columnAliases = columnAliases;
            return this;
        }

        @Override
        public Builder objectName(String objectName) {
            this.objectName = objectName;
            return this;
        }

        @Override
        public Builder parameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        @Override
        public Builder schemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }
    }

    private final Connection          conn;
    private final LoadParmsAPI        loadParams;
    private final Logger              log;
    private final String              objectName;
    private final ReadParmsDelimitedAPI readParams;

    private final String              schemaName;

    public BatchLoadImpl(Logger log, Connection conn, String schemaName, String objectName,
            Map<String, String> parameters, Map<String, String> columnAliases) {
        // Wrapped first so keys such as "BATCHROWS" and "batchRows" both match in the two
        // configure methods below.
        parameters = Immutables.maps().caseInsensitive(parameters);
        this.log = log;
        this.readParams = configureReadParameters(parameters);
        this.loadParams = configureLoadParameters(parameters, columnAliases);
        this.conn = conn;
        // A null schema name is resolved from the connection metadata here, at construction rather
        // than at load time.
        this.schemaName = schemaName(conn, schemaName);
        this.objectName = objectName;
    }

    @Override
    public ExitCode load(InputStream input, OutputStream errors) {
        // Each call builds a new LoadAPI, so the same settings can be reused across loads with
        // different streams.
        LoadAPI.Builder builder = new LoadAPI.Builder(conn, schemaName, objectName, input, errors);
        builder.loadParms(loadParams);
        builder.readParms(readParams);
        builder.logger(log);
        LoadAPI load = builder.build();
        ExitCode exitCode = load.load();
        return exitCode;
    }

    private LoadParmsAPI configureLoadParameters(Map<String, String> parameters, Map<String, String> columnAliases) {
        LoadParmsAPI.Builder loadParams = new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH);
        // Default date format, replaced further down when a "dateFormat" parameter is present,
        // because that setter runs later.
        loadParams.dateFormat("YYYY-MM-DD HH24:MI:SS");
        // "truncate" maps to TRUNCATE and "true" to TRUE, both ignoring case; any other value,
        // including "false", or no value leaves FALSE.
        String text = parameters.get("truncate");
        LoadParmsAPI.DELETE_ROWS deleteRows = LoadParmsAPI.DELETE_ROWS.FALSE;
        if (text != null) {
            if (text.equalsIgnoreCase("truncate")) {
                deleteRows = LoadParmsAPI.DELETE_ROWS.TRUNCATE;
            } else if (text.equalsIgnoreCase("true")) {
                deleteRows = LoadParmsAPI.DELETE_ROWS.TRUE;
            }
        }
        loadParams.deleteRows(deleteRows);
        text = parameters.get("batchRows");
        if (text != null) {
            // Non-numeric text throws NumberFormatException out of the constructor.
            int batchRows = Integer.valueOf(text);
            loadParams.batchRows(batchRows);
        }
        text = parameters.get("batchesPerCommit");
        if (text != null) {
            int batchesPerCommit = Integer.valueOf(text);
            loadParams.batchesPerCommit(batchesPerCommit);
        }
        text = parameters.get("errors");
        if (text != null) {
            // "UNLIMITED" in any case becomes -1; otherwise the text is parsed, so "50" gives 50.
            int noErrors = text.equalsIgnoreCase("UNLIMITED") ? -1 : Integer.valueOf(text);
            loadParams.errors(noErrors);
        }
        text = parameters.get("errorsMax");
        if (text != null) {
            int noErrors = text.equalsIgnoreCase("UNLIMITED") ? -1 : Integer.valueOf(text);
            loadParams.errorsMax(noErrors);
        }
        text = parameters.get("responseFormat");
        // Only RAW and SQL are recognised; any other value leaves the load builder's own response
        // format untouched.
        LoadParmsAPI.RESPONSE_FORMAT rf = null; 
        if (text != null) {
        	if (text.equalsIgnoreCase("RAW"))
        		rf = LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_RAW;
        	else if (text.equalsIgnoreCase("SQL"))
        		rf = LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_SQL;
        	if (rf != null)
        		loadParams.responseFormat(rf);
        }
        text = parameters.get("responseEncoding");
        // Unlike most settings, the response encoding is always set, falling back to
        // Text.defaultEncoding().
        text = text == null ? Text.defaultEncoding() : text;
        loadParams.responseEncoding(text);
        text = parameters.get("dateFormat");
        if (text != null) {
            loadParams.dateFormat(text);
        }
        text = parameters.get("timestampFormat");
        if (text != null) {
            loadParams.timestampFormat(text);
        }
        text = parameters.get("timestampTZFormat");
        if (text != null) {
            loadParams.timestampTZFormat(text);
        }
        text = parameters.get("locale");
        if (text != null) {
            // Expects a language tag such as "en-US".
            Locale locale = Locale.forLanguageTag(text);
            if (locale != null) {
                loadParams.locale(locale);
            }
        }
        // Column aliases are applied only when the map is non-null and non-empty.
        if (!NullOrEmpty.nullOrEmpty(columnAliases)) {
            loadParams.mapColumnNames(columnAliases);
        }
        return loadParams.build();
    }

    private ReadParmsDelimitedAPI configureReadParameters(Map<String, String> parameters) {

        ReadParmsDelimitedAPI.Builder readBuilder = new ReadParmsDelimitedAPI.Builder();

        String encoding = parameters.get("encoding");
        if (encoding != null) {
            readBuilder.encoding(encoding == null ? Text.defaultEncoding() : encoding);
        }
        String delimiter = parameters.get("delimiter");
        if (delimiter != null) {
            readBuilder.delimiter(delimiter);
        }
        String lineEnd = parameters.get("lineEnd");
        if (lineEnd != null) {
            readBuilder.lineEnd(lineEnd);
        }
        String text = parameters.get("lineMax");
        // Always set: a missing value or "UNLIMITED" gives 0, otherwise the text is parsed, for
        // example "4000" gives 4000.
        int lineMax = (text == null || text.equalsIgnoreCase("UNLIMITED")) ? 0 : Integer.valueOf(text);
        readBuilder.lineMax(lineMax);

        String enclosureLeft = null;
        String enclosureRight = null;
        // a single character encloses on both sides, otherwise the first two are left and right
        enclosureLeft = parameters.get("enclosures");
        if ( enclosureLeft != null) {
        	if (enclosureLeft.length() == 1)
        		enclosureRight = enclosureLeft;
        	else {
        		// For example "[]" gives left "[" and right "]", while a third or later character
        		// is ignored.
        		enclosureRight = enclosureLeft.substring(1, 2);
        		enclosureLeft = enclosureLeft.substring(0,1);
        	}
  
            if (enclosureLeft != null) {
                readBuilder.enclosureLeft(enclosureLeft);
                readBuilder.enclosureRight(enclosureRight);
            }
        }
        text = parameters.get("embeddedRightDouble");
        if ( text != null ) {
        	// The text is converted to a Boolean and unboxed into the right-enclosure doubling
        	// flag.
        	boolean embeddedRightDouble = (boolean) PrimitiveTypes.valueOf(text,  Boolean.class);
        	readBuilder.enclosureRightDouble(embeddedRightDouble);
        }

        return readBuilder.build();
    }

    /**
     * An explicit name is returned as given; null is replaced by the connection's user name, and a
     * metadata failure is rethrown as a RuntimeException.
     */
    private String schemaName(Connection conn, String schemaName) {
        if (schemaName == null) {
            try {
                schemaName = conn.getMetaData().getUserName();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return schemaName;
    }

}
