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
        try
        {
            json.writeEndArray();
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter endObject()
    {
        try
        {
            json.writeEndObject();
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter flush()
    {
        try
        {
            json.flush();
            return this;
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter nullValue()
    {
        try
        {
            json.writeNull();
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter property(final String name, final Object value)
    {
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
        try
        {
            json.writeFieldName(name);
            return this;
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter startArray()
    {
        try
        {
            json.writeStartArray();
            return this;
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter startObject()
    {
        try
        {
            json.writeStartObject();
            return this;
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public String toString()
    {
        return "JSONWriter [" + json.getOutputContext() + "]";
    }

    @Override
    public JSONWriter value(final boolean value)
    {
        try
        {
            json.writeBoolean(value);
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter value(final CharSequence value)
    {
        if (value == null)
        {
            return nullValue();
        }
        try
        {
            json.writeString(value.toString());
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter value(final double value)
    {
        try
        {
            json.writeNumber(value);
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter value(final long value)
    {
        try
        {
            json.writeNumber(value);
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter value(final Number value)
    {
        if (value == null)
        {
            return nullValue();
        }
        try
        {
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
                json.writeNumber(value.longValue());
            }
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    @Override
    public JSONWriter value(final Reader value)
    {
        if (value == null)
        {
            return nullValue();
        }
        try
        {
            json.writeString(value, -1);
            return closed();
        }
        catch (final IOException e)
        {
            throw new JSONIOException(e);
        }
    }

    /**
     * Flushes once the outermost value is complete, so output reaches its destination even when
     * the caller never flushes.
     */
    private JSONWriter closed() throws IOException
    {
        if (json.getOutputContext().inRoot())
        {
            json.flush();
        }
        return this;
    }

    private final JsonGenerator json;
}
