/*
 * Turns a JSON request body into a Script when the object is built, so a request that cannot be
 * read or is not supported fails before any statement runs. The body is parsed whole and the
 * statement text is split into units. Those units become one SQL request inside a single process
 * that runs them all. The limit is passed through, and binds and substitution variables are always
 * empty. The same property map, holding the text and, when a servlet request is given, the HTTP
 * method, goes to both the request and the process.
 */
package oracle.dbtools.restsql.input;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLProcessAll;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.ScriptImpl;

/**
 * Reads a SQL script request in its JSON form,
 * {@code {"statementText": "...", "binds": [], "limit": 100}}, into a {@link Script}: the
 * statements of the text (separated by {@code ;} or a {@code /} line) are run one after the other.
 * Binds are not supported; a request with binds is refused.
 */
public class JSONRecognizer implements InputRecognizer
{
    public JSONRecognizer(Reader body, SQLDependencies sqlDeps, HttpServletRequest request) throws InputRecognitionException
    {
        // These fields are set before read runs because read uses sqlDeps and request while it
        // builds the script.
        this.sqlDeps = sqlDeps;
        this.request = request;
        this.script = read(body);
    }

    @Override
    public Script getScript()
    {
        return script;
    }

    private Script read(Reader body) throws InputRecognitionException
    {
        JsonNode root;
        try
        {
            // A syntax error and a failed read give different messages, but both end as
            // InputRecognitionException.
            root = MAPPER.readTree(body);
        }
        catch (JsonProcessingException e)
        {
            throw new InputRecognitionException("The request is not a JSON object", e);
        }
        catch (IOException e)
        {
            throw new InputRecognitionException("The request could not be read", e);
        }
        // A top-level array or scalar, or a body with no JSON value, is refused here.
        if (root == null || !root.isObject())
        {
            throw new InputRecognitionException("The request is not a JSON object");
        }
        JsonNode text = root.get(STATEMENT_TEXT);
        if (text == null || !text.isTextual() || text.asText().trim().isEmpty())
        {
            throw new InputRecognitionException("The request has no " + STATEMENT_TEXT);
        }
        JsonNode binds = root.get(BINDS);
        // An absent binds property, a value that is not an array, or an empty array all pass; only
        // an array with at least one element is refused.
        if (binds != null && binds.isArray() && binds.size() > 0)
        {
            throw new InputRecognitionException("Binds are not supported in this request");
        }
        Long limit = null;
        JsonNode limitNode = root.get(LIMIT);
        // A limit of 0, a negative limit, or one that cannot be converted to a long leaves limit
        // null; for example, 100 gives 100L and 0 gives null.
        if (limitNode != null && limitNode.canConvertToLong() && limitNode.asLong() > 0)
        {
            limit = limitNode.asLong();
        }
        List<String> statements = SQLScripts.units(text.asText());
        // Text that yields no statement units is refused even though it was not blank.
        if (statements.isEmpty())
        {
            throw new InputRecognitionException("The request has no statement");
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(STATEMENT_TEXT, text.asText());
        if (request != null)
        {
            properties.put("method", request.getMethod());
        }
        // The split units, not the raw text, are what run; the raw text is kept only as a
        // property.
        SQLRequest sqlRequest = new SQLRequestImpl.Builder(sqlDeps, statements).setLimit(limit).setBinds(Collections.emptyList())
                .setSubVars(Collections.emptyList()).setProperty(properties).build();
        SQLProcess process = new SQLProcessAll.Builder().setProperties(properties).addSQLRequest(sqlRequest).build();
        return new ScriptImpl.Builder().addSQLProcess(process).build();
    }

    private final HttpServletRequest request;

    private final Script script;

    private final SQLDependencies sqlDeps;

    private static final String BINDS = "binds";

    private static final String LIMIT = "limit";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String STATEMENT_TEXT = "statementText";
}
