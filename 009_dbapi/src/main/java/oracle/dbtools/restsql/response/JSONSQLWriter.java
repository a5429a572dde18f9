/*
 * Streams the JSON answer to a SQL script request straight into the servlet response as each
 * statement result arrives. Calls must come in order: start opens the outer object, writes the env
 * block and opens the items array; write adds one object per statement; finish closes the array
 * and the object and flushes. The generator exists only after start, so calling write or finish
 * before it fails. A null response format shows every optional part; otherwise each flag of the
 * format hides or shows its part.
 */
package oracle.dbtools.restsql.response;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;

/**
 * Writes the response to a SQL script request as JSON:
 *
 * <pre>
 * {"env": {"defaultTimeZone": "UTC"},
 *  "items": [{"statementId": 1, "statementType": "ddl", "statementPos": {"startLine": 1, "endLine": 1},
 *             "statementText": "...", "response": [], "result": 0}]}
 * </pre>
 *
 * A query adds {@code resultSet} (with {@code metadata}, {@code items}, {@code hasMore},
 * {@code count}); a failed statement adds {@code errorCode} and {@code errorDetails}. The response
 * format decides whether the statement type, position and text, and the result set metadata, are
 * shown.
 */
public class JSONSQLWriter implements SQLResponseWriter
{
    public JSONSQLWriter(HttpServletRequest request, HttpServletResponse response, SQLDependencies sqlDeps, ResponseFormat format)
    {
        this.request = request;
        this.response = response;
        this.sqlDeps = sqlDeps;
        this.format = format;
    }

    @Override
    public void finish() throws IOException
    {
        json.writeEndArray();
        json.writeEndObject();
        // Flushing pushes the buffered JSON into the response output stream that start built the
        // generator on.
        json.flush();
    }

    @Override
    public void start() throws IOException
    {
        json = FACTORY.createGenerator(response.getOutputStream(), JsonEncoding.UTF8);
        json.writeStartObject();
        json.writeObjectFieldStart("env");
        // The time zone is the ID of the JVM's default zone, for example "UTC".
        json.writeStringField("defaultTimeZone", TimeZone.getDefault().getID());
        json.writeEndObject();
        json.writeArrayFieldStart("items");
    }

    @Override
    public String toString()
    {
        return "JSONSQLWriter [" + (request == null ? null : request.getRequestURI()) + ", " + format + ", " + (sqlDeps != null) + "]";
    }

    @Override
    public void write(SQLStatementResult result) throws IOException
    {
        json.writeStartObject();
        json.writeNumberField("statementId", result.id());
        if (format == null || format.statementInformation())
        {
            json.writeStringField("statementType", result.type().name().toLowerCase());
            json.writeObjectFieldStart("statementPos");
            json.writeNumberField("startLine", result.startLine());
            json.writeNumberField("endLine", result.endLine());
            json.writeEndObject();
        }
        if (format == null || format.statementText())
        {
            json.writeStringField("statementText", result.text());
        }
        if (format == null || format.binds())
        {
            // This writer always writes the binds array empty.
            json.writeArrayFieldStart("binds");
            json.writeEndArray();
        }
        // A failed statement gets an error code and details and no result set, even when it is a
        // query.
        if (result.failed())
        {
            json.writeNumberField("errorCode", result.errorCode());
            json.writeStringField("errorDetails", result.errorDetails());
        }
        else if (result.isQuery())
        {
            writeResultSet(result);
        }
        json.writeArrayFieldStart("response");
        // The response array holds a message only for a statement that succeeded and is not a
        // query; failures and queries leave it empty.
        if (!result.failed() && !result.isQuery())
        {
            json.writeString(message(result));
        }
        json.writeEndArray();
        // Failed statements report 0 and all others report their update count.
        json.writeNumberField("result", result.failed() ? 0 : result.updateCount());
        json.writeEndObject();
    }

    private String message(SQLStatementResult result)
    {
        switch (result.type())
        {
        case PLSQL:
            return "PL/SQL procedure successfully completed.";
        case DML:
            // The DML count picks singular or plural: 1 gives "1 row processed." and 3 gives "3
            // rows processed.".
            return result.updateCount() + (result.updateCount() == 1 ? " row processed." : " rows processed.");
        default:
            return "Statement processed.";
        }
    }

    private void writeResultSet(SQLStatementResult result) throws IOException
    {
        json.writeObjectFieldStart("resultSet");
        if (format == null || format.resultSetMetaData())
        {
            json.writeArrayFieldStart("metadata");
            // Each column is a pair of name and type name, and jsonColumnName is the name in lower
            // case; for example, "EMP_ID" becomes "emp_id".
            for (String[] column : result.columns())
            {
                json.writeStartObject();
                json.writeStringField("columnName", column[0]);
                json.writeStringField("jsonColumnName", column[0].toLowerCase());
                json.writeStringField("columnTypeName", column[1]);
                json.writeEndObject();
            }
            json.writeEndArray();
        }
        json.writeArrayFieldStart("items");
        for (Map<String, Object> row : result.rows())
        {
            json.writeStartObject();
            for (Map.Entry<String, Object> value : row.entrySet())
            {
                // Row keys are lower-cased so that they match jsonColumnName in the metadata.
                json.writeFieldName(value.getKey().toLowerCase());
                writeValue(value.getValue());
            }
            json.writeEndObject();
        }
        json.writeEndArray();
        json.writeBooleanField("hasMore", result.hasMore());
        // count is the number of rows written in this response, while hasMore is copied as the
        // result reports it.
        json.writeNumberField("count", result.rows().size());
        json.writeEndObject();
    }

    private void writeValue(Object value) throws IOException
    {
        // The order of checks matters: BigDecimal and BigInteger are tested before the general
        // Number case so that they keep full precision instead of passing through double.
        if (value == null)
        {
            json.writeNull();
        }
        else if (value instanceof BigDecimal)
        {
            json.writeNumber((BigDecimal) value);
        }
        else if (value instanceof BigInteger)
        {
            json.writeNumber((BigInteger) value);
        }
        else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            // Integral boxed types are widened to long; Integer 7 and Short 7 both give 7.
            json.writeNumber(((Number) value).longValue());
        }
        else if (value instanceof Number)
        {
            // Any other Number, such as Float or Double, is written as a double; 1.5f gives 1.5.
            json.writeNumber(((Number) value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
            json.writeBoolean((Boolean) value);
        }
        else
        {
            // Any other object is written as its toString text.
            json.writeString(value.toString());
        }
    }

    private final ResponseFormat format;

    /**
     * This field is null until start runs, and start, write and finish all write through it.
     */
    private JsonGenerator json;

    private final HttpServletRequest request;

    private final HttpServletResponse response;

    private final SQLDependencies sqlDeps;

    private static final JsonFactory FACTORY = new JsonFactory();
}
