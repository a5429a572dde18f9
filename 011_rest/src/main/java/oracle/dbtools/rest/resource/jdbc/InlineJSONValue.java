package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * The value of a column aliased {@code {}name}: JSON text (a string or a CLOB) that is written into
 * the document as JSON rather than as a string. Text that is not valid JSON is written as a string.
 */
public class InlineJSONValue
{
    /**
     * value may be null, a String, a CLOB's Reader or anything else; isSupportedValue tells which.
     */
    public InlineJSONValue(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * @return true if the value is text (or null), the only values that can hold JSON
     */
    public boolean isSupportedValue()
    {
        return value == null || value instanceof CharSequence || value instanceof Reader;
    }

    /**
     * Writes the JSON value. A CLOB's reader is consumed and closed.
     *
     * @throws UncheckedIOException if the CLOB cannot be read
     */
    public void write(JSONWriter json)
    {
        try
        {
            replay(json);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void replay(JSONWriter json) throws IOException
    {
        String text = text();
        // Empty or whitespace-only text is written as JSON null, not as an empty string.
        if (text == null || text.trim().isEmpty())
        {
            json.nullValue();
            return;
        }
        // Text that is not exactly one JSON value, for example {"a":1} x, is written as a quoted
        // string.
        if (!isJSON(text))
        {
            json.value(text);
            return;
        }
        // Each token is replayed as a writer call, so the value nests into the document instead of
        // being quoted.
        try (JsonParser parser = FACTORY.createParser(text))
        {
            JsonToken token;
            while ((token = parser.nextToken()) != null)
            {
                switch (token)
                {
                case START_OBJECT:
                    json.startObject();
                    break;
                case END_OBJECT:
                    json.endObject();
                    break;
                case START_ARRAY:
                    json.startArray();
                    break;
                case END_ARRAY:
                    json.endArray();
                    break;
                case FIELD_NAME:
                    json.propertyName(parser.getCurrentName());
                    break;
                case VALUE_STRING:
                    json.value(parser.getText());
                    break;
                case VALUE_NUMBER_INT:
                    // Integers go through BigInteger so that no digits are lost. For example,
                    // 12345678901234567890 does not fit in a long.
                    json.value(parser.getBigIntegerValue());
                    break;
                case VALUE_NUMBER_FLOAT:
                    // Decimals are built from the text itself, keeping its exact digits rather
                    // than a double's.
                    json.value(new BigDecimal(parser.getText()));
                    break;
                case VALUE_TRUE:
                    json.value(Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    json.value(Boolean.FALSE);
                    break;
                case VALUE_NULL:
                    json.nullValue();
                    break;
                // Any other token is skipped.
                default:
                    break;
                }
            }
        }
    }

    public String name()
    {
        return name;
    }

    /**
     * A Reader is read only once and then replaced by its text, so a later write sees the string.
     * The reader is closed even if reading fails.
     */
    private String text() throws IOException
    {
        if (value instanceof Reader)
        {
            Reader reader = (Reader) value;
            try
            {
                value = StreamCopy.string(reader);
            }
            finally
            {
                Closeables.close(reader);
            }
        }
        return value == null ? null : value.toString();
    }

    /**
     * Checks the whole text parses as one JSON value before anything is written, so invalid text
     * never leaves a half written value behind.
     */
    private static boolean isJSON(String text)
    {
        try (JsonParser parser = FACTORY.createParser(text))
        {
            // Before the first token this skips nothing. After nextToken, the second call skips
            // the whole first object or array, so one more token means a second value, as in [1]
            // [2].
            parser.skipChildren();
            if (parser.nextToken() == null)
            {
                return false;
            }
            parser.skipChildren();
            return parser.nextToken() == null;
        }
        catch (IOException e)
        {
            // Malformed JSON raises a parse error, which counts as not JSON.
            return false;
        }
    }

    @Override
    public String toString()
    {
        return "InlineJSONValue [name=" + name + "]";
    }

    private static final JsonFactory FACTORY = new JsonFactory();

    private final String name;
    /**
     * Not final, because text() replaces a Reader with its text.
     */
    private Object value;
}
