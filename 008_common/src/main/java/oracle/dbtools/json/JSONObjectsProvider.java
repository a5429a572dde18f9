/*
 * Converts between JSON text and plain Java values. read turns the first value of a document into
 * a JSONObject (properties kept in document order), a JSONArray, a String, a number, a Boolean or
 * null. write walks maps, iterables, arrays and scalars recursively and sends them to a
 * JSONWriter. Reading gets its tokens from a shared JSONStreamsProvider and recurses through
 * value() one token at a time, while writing recurses through write(), writeObject() and
 * writeArray(). Failures from the parser or from the document's shape reach the caller as
 * JSONIOException.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Reads JSON documents into {@link JSONObject}s and {@link JSONArray}s, and writes values as JSON.
 */
@Provides(JSONObjects.class)
public class JSONObjectsProvider implements JSONObjects
{
    /**
     * Creates the provider.
     */
    public JSONObjectsProvider()
    {
    }

    @Override
    public Object read(final InputStream in)
    {
        // Both public read methods pass their reader to the private read(JSONReader), which closes
        // it when done. The caller's stream stays open because the factory behind STREAMS does not
        // auto-close its source.
        return read(STREAMS.jsonReader(in));
    }

    @Override
    public Object read(final Reader in)
    {
        return read(STREAMS.jsonReader(in));
    }

    @Override
    public void write(final JSONWriter json, final Object value)
    {
        // The branches are tried in order and the first match wins. JSONObject and JSONArray are
        // tested before the general Map and Iterable cases, and anything unmatched, such as a
        // String, an enum or a Character, is written as its toString() text.
        if (value == null)
        {
            json.nullValue();
        }
        else if (value instanceof JSONObject)
        {
            writeObject(json, ((JSONObject) value).properties());
        }
        else if (value instanceof Map)
        {
            writeObject(json, (Map<?, ?>) value);
        }
        else if (value instanceof JSONArray)
        {
            writeArray(json, ((JSONArray) value).values());
        }
        else if (value instanceof Iterable)
        {
            writeArray(json, (Iterable<?>) value);
        }
        else if (value.getClass().isArray())
        {
            // Arrays of any component type, primitive ones included, are boxed element by element
            // through reflection so they can share writeArray. For example int[]{1, 2} becomes
            // [1,2], each Integer going through the Number branch.
            final List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++)
            {
                items.add(Array.get(value, i));
            }
            writeArray(json, items);
        }
        else if (value instanceof Number)
        {
            json.value((Number) value);
        }
        else if (value instanceof Boolean)
        {
            json.value(((Boolean) value).booleanValue());
        }
        else
        {
            json.value(value.toString());
        }
    }

    private Object read(final JSONReader reader)
    {
        // try-with-resources closes the reader on every path, including the empty-document and
        // failure cases.
        try (JSONReader tokens = reader)
        {
            // A document with no tokens at all is reported as empty, which keeps it apart from a
            // document holding only null, for which null is returned.
            if (!tokens.hasNext())
            {
                throw new JSONIOException("The JSON document is empty", null);
            }
            // Only the first top-level value is converted; value() consumes exactly the tokens
            // that value spans.
            return value(tokens, tokens.next());
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
        catch (final IllegalStateException e)
        {
            // JacksonJSONReader reports parse errors as IllegalStateException, so they are turned
            // into JSONIOException here, keeping the message.
            throw new JSONIOException(e.getMessage(), e);
        }
    }

    /**
     * For example {"a":1,"b":[true]} arrives as START_OBJECT, name a, 1, name b, START_ARRAY,
     * true, END_ARRAY, END_OBJECT and becomes a JSONObject {a=1, b=[true]}, the 1 being the
     * BigDecimal the reader produced.
     */
    private Object value(final JSONReader tokens, final JSONToken token)
    {
        switch (token.type())
        {
        case START_OBJECT:
        {
            final Map<String, Object> properties = new LinkedHashMap<>();
            // Inside an object each pass reads a property-name token, and the token after it
            // starts that property's value. A repeated name overwrites the earlier value but keeps
            // the earlier position in the LinkedHashMap.
            for (JSONToken next = tokens.next(); next.type() != JSONToken.Type.END_OBJECT; next = tokens.next())
            {
                final String name = next.propertyName();
                properties.put(name, value(tokens, tokens.next()));
            }
            return new JSONObject(properties);
        }
        case START_ARRAY:
        {
            final List<Object> values = new ArrayList<>();
            for (JSONToken next = tokens.next(); next.type() != JSONToken.Type.END_ARRAY; next = tokens.next())
            {
                values.add(value(tokens, next));
            }
            return new JSONArray(values);
        }
        case STRING_VALUE:
            return token.stringValue();
        case NUMERIC_VALUE:
            return token.numberValue();
        case BOOLEAN_VALUE:
            return token.booleanValue();
        case NULL_VALUE:
            return null;
        default:
            // Reached by any token that cannot begin a value, such as END_OBJECT or END_ARRAY.
            throw new JSONIOException("Unexpected JSON token: " + token, null);
        }
    }

    private void writeArray(final JSONWriter json, final Iterable<?> items)
    {
        json.startArray();
        for (final Object item : items)
        {
            write(json, item);
        }
        json.endArray();
    }

    private void writeObject(final JSONWriter json, final Map<?, ?> properties)
    {
        json.startObject();
        for (final Map.Entry<?, ?> entry : properties.entrySet())
        {
            // Keys of any type are written through String.valueOf, so a null key becomes the name
            // "null" and an Integer key 1 becomes "1".
            json.propertyName(String.valueOf(entry.getKey()));
            write(json, entry.getValue());
        }
        json.endObject();
    }

    /**
     * Shared by every instance; it only creates readers and keeps no per-call state.
     */
    private static final JSONStreams STREAMS = new JSONStreamsProvider();
}
