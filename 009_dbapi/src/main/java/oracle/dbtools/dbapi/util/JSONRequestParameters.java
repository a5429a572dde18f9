package oracle.dbtools.dbapi.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the JSON object in a request body as a map of property name to value. Values are kept as
 * character arrays so that secrets such as passwords can be wiped after use; numbers and booleans
 * are given as their text, nested objects and arrays as their JSON text, and null as null.
 */
@Provides
public class JSONRequestParameters
{
    @Inject
    public JSONRequestParameters()
    {
    }

    /**
     * The properties of the body, in body order; an empty body gives an empty map.
     *
     * @throws BadRequestException when the body is not a JSON object
     */
    public Map<String, char[]> extractParameters(HttpServletRequest request) throws IOException
    {
        Map<String, char[]> parameters = new LinkedHashMap<>();
        JsonNode root;
        // The stream is closed after reading, so the body cannot be read again.
        try (InputStream in = request.getInputStream())
        {
            root = MAPPER.readTree(in);
        }
        catch (JsonProcessingException e)
        {
            throw invalid(e);
        }
        // An empty body gives null or a missing node, depending on the Jackson version. Both
        // cases, and a literal JSON null, give an empty map.
        if (root == null || root.isMissingNode() || root.isNull())
        {
            return parameters;
        }
        // An array or scalar body is refused.
        if (!root.isObject())
        {
            throw invalid(null);
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = root.fields(); fields.hasNext();)
        {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode value = field.getValue();
            char[] text;
            if (value == null || value.isNull())
            {
                text = null;
            }
            else if (value.isValueNode())
            {
                // Numbers and booleans give their text, for example 42 gives "42" and true gives
                // "true".
                text = value.asText().toCharArray();
            }
            else
            {
                // Objects and arrays are kept as compact JSON text, for example {"a":1}.
                text = value.toString().toCharArray();
            }
            parameters.put(field.getKey(), text);
        }
        return parameters;
    }

    private static BadRequestException invalid(Throwable cause)
    {
        Reason reason = Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters"));
        return cause == null ? new BadRequestException(reason) : new BadRequestException(cause, reason);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
}
