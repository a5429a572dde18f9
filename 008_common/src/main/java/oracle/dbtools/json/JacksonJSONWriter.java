/*
 * Implements JSONWriter's fluent calls by forwarding each to a Jackson generator and returning
 * this for chaining. Calls that finish a value or container go through complete(), which flushes
 * once the generator is back at the root. Calls that open a container or name a property go
 * through write() alone. Every IOException from Jackson leaves as JSONIOException.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;

import com.fasterxml.jackson.core.JsonGenerator;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * A {@link JSONWriter} over a Jackson {@link JsonGenerator}.
 */
final class JacksonJSONWriter implements JSONWriter
{
    JacksonJSONWriter(final JsonGenerator json)
    {
        this.json = json;
    }

    @Override
    public JSONWriter endArray()
    {
        return complete(json::writeEndArray);
    }

    @Override
    public JSONWriter endObject()
    {
        return complete(json::writeEndObject);
    }

    @Override
    public JSONWriter flush()
    {
        // Flushes on request through write() alone, whatever the nesting depth.
        return write(json::flush);
    }

    @Override
    public JSONWriter nullValue()
    {
        return complete(json::writeNull);
    }

    @Override
    public JSONWriter property(final String name, final Object value)
    {
        // The name is written first, then the value by the same rules as the value methods. null,
        // Number and Boolean keep their JSON types, and anything else, a Map or array included,
        // becomes its toString() text.
        propertyName(name);
        if (value == null)
        {
            return nullValue();
        }
        if (value instanceof Number)
        {
            return value((Number) value);
        }
        if (value instanceof Boolean)
        {
            return value(((Boolean) value).booleanValue());
        }
        return value(value.toString());
    }

    @Override
    public JSONWriter propertyName(final String name)
    {
        // Naming a property or opening a container does not complete a value, so nothing is
        // flushed here or in the start methods.
        return write(() -> json.writeFieldName(name));
    }

    @Override
    public JSONWriter startArray()
    {
        return write(json::writeStartArray);
    }

    @Override
    public JSONWriter startObject()
    {
        return write(json::writeStartObject);
    }

    @Override
    public String toString()
    {
        return "JSONWriter [" + json.getOutputContext() + "]";
    }

    @Override
    public JSONWriter value(final boolean value)
    {
        return complete(() -> json.writeBoolean(value));
    }

    @Override
    public JSONWriter value(final CharSequence value)
    {
        // A null CharSequence is written as JSON null rather than the text "null".
        return value == null ? nullValue() : complete(() -> json.writeString(value.toString()));
    }

    @Override
    public JSONWriter value(final double value)
    {
        return complete(() -> json.writeNumber(value));
    }

    @Override
    public JSONWriter value(final long value)
    {
        return complete(() -> json.writeNumber(value));
    }

    @Override
    public JSONWriter value(final Number value)
    {
        if (value == null)
        {
            return nullValue();
        }
        return complete(() ->
        {
            // BigDecimal and BigInteger are written exactly, so numbers read by JacksonJSONReader
            // keep every digit when written back.
            if (value instanceof BigDecimal)
            {
                json.writeNumber((BigDecimal) value);
            }
            else if (value instanceof BigInteger)
            {
                json.writeNumber((BigInteger) value);
            }
            else if (value instanceof Double || value instanceof Float)
            {
                final double d = value.doubleValue();
                // JSON has no token for NaN or the infinities, so they are written as strings,
                // e.g. Double.NaN becomes "NaN".
                if (Double.isNaN(d) || Double.isInfinite(d))
                {
                    json.writeString(value.toString());
                }
                else
                {
                    json.writeNumber(d);
                }
            }
            else
            {
                // Any other Number, such as Integer 7 or a Long, is written through longValue().
                json.writeNumber(value.longValue());
            }
        });
    }

    @Override
    public JSONWriter value(final Reader value)
    {
        // A length of -1 asks Jackson to copy the Reader to its end.
        return value == null ? nullValue() : complete(() -> json.writeString(value, -1));
    }

    /**
     * Writes a value or the end of one, then flushes once the outermost value is complete, so
     * output reaches its destination even when the caller never flushes.
     */
    private JSONWriter complete(final Step step)
    {
        // For example, startObject(), propertyName("a") and value(1) leave the generator inside
        // the object, so nothing is flushed. endObject() returns it to the root, and the whole
        // {"a":1} is flushed.
        return write(() ->
        {
            step.run();
            if (json.getOutputContext().inRoot())
            {
                json.flush();
            }
        });
    }

    /**
     * Runs a step on the generator, reporting its failure as {@link JSONIOException}.
     */
    private JSONWriter write(final Step step)
    {
        try
        {
            step.run();
            return this;
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    /**
     * One call on the generator.
     */
    @FunctionalInterface
    private interface Step
    {
        void run() throws IOException;
    }

    private final JsonGenerator json;
}
