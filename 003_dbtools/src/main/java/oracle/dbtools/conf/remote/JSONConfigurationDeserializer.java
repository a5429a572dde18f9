package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a JSON object of settings into a {@link JSONConfiguration}: each member is a setting,
 * text as it is, numbers and booleans as their text; nested objects and arrays are kept as their
 * JSON text, and null members are left out.
 */
public class JSONConfigurationDeserializer extends StdDeserializer<JSONConfiguration>
{
    public JSONConfigurationDeserializer()
    {
        super(JSONConfiguration.class);
    }

    @Override
    public JSONConfiguration deserialize(final JsonParser parser, final DeserializationContext context)
            throws IOException
    {
        final JsonNode node = parser.readValueAsTree();
        // A TreeMap keeps the settings sorted by name, whatever their order in the JSON.
        final Map<String, String> settings = new TreeMap<>();
        if (node != null && node.isObject())
        {
            for (final Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext();)
            {
                final Map.Entry<String, JsonNode> field = fields.next();
                final JsonNode value = field.getValue();
                // A member sent as null reads as absent; {"a":null} gives no setting "a".
                if (value == null || value.isNull() || value.isMissingNode())
                {
                    continue;
                }
                // For example, {"n":5,"b":true,"o":{"x":1}} gives n="5", b="true" and
                // o="{\"x\":1}".
                settings.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
            }
        }
        else if (node != null && !node.isNull())
        {
            // A top-level value that is neither an object nor null, such as an array, goes to
            // Jackson's unexpected-token handling. A JSON null gives an empty configuration.
            return (JSONConfiguration) context.handleUnexpectedToken(JSONConfiguration.class, parser);
        }
        return new JSONConfiguration(settings);
    }

    private static final long serialVersionUID = 1L;
}
