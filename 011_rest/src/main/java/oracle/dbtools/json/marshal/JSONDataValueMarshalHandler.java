/*
 * Writes a DataValue as JSON events on a JSONWriter. It unwraps the DataValue's typed value and
 * dispatches on the Java type of that value. marshal and write call each other, and collection
 * elements, struct attributes and map entries all go back through write, so nesting in the value
 * becomes nesting of JSON arrays and objects. Every call writes to the same writer, which must be
 * at a position where a value may be written.
 */
package oracle.dbtools.json.marshal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * Writes database values as JSON: numbers, booleans and text as such, timestamps in ISO 8601 form,
 * character LOBs as text, binary values as base64 text, collections as arrays and objects as
 * arrays of their attribute values.
 */
public class JSONDataValueMarshalHandler
{
    /**
     * @param json the writer to write to
     */
    public JSONDataValueMarshalHandler(JSONWriter json)
    {
        this.json = json;
    }

    /**
     * @param value the value to write; null writes JSON null
     */
    public void marshal(DataValue value) throws SQLException
    {
        // A null DataValue and a DataValue whose typed value is null both end up in write's null
        // branch and become JSON null.
        write(value == null ? null : value.getTypedValue());
    }

    private void write(Object value) throws SQLException
    {
        if (value == null)
        {
            json.nullValue();
        }
        else if (value instanceof DataValue)
        {
            marshal((DataValue) value);
        }
        else if (value instanceof Number)
        {
            json.value((Number) value);
        }
        else if (value instanceof Boolean)
        {
            json.value((Boolean) value);
        }
        else if (value instanceof CharSequence)
        {
            json.value((CharSequence) value);
        }
        else if (value instanceof Timestamp)
        {
            // This test must come before the Date test because Timestamp extends Date. The Date
            // branch rebuilds the value from milliseconds only, so it would drop the
            // sub-millisecond part of a Timestamp.
            json.value(Timestamps.toString((Timestamp) value));
        }
        else if (value instanceof java.util.Date)
        {
            // Other Date subclasses are turned into a Timestamp of the same millisecond instant,
            // so they get the same text form as timestamps.
            json.value(Timestamps.toString(new Timestamp(((java.util.Date) value).getTime())));
        }
        else if (value instanceof Reader)
        {
            Reader reader = (Reader) value;
            try
            {
                json.value(reader);
            }
            finally
            {
                // The reader is closed even when writing fails. The Clob branch relies on this to
                // release the character stream it opens.
                Closeables.close(reader);
            }
        }
        else if (value instanceof Clob)
        {
            // The Clob goes back through write as a Reader, so it is streamed as text and closed
            // by the Reader branch.
            write(((Clob) value).getCharacterStream());
        }
        else if (value instanceof byte[])
        {
            json.value(Base64.byteArrayToBase64((byte[]) value));
        }
        else if (value instanceof Blob)
        {
            try (InputStream in = ((Blob) value).getBinaryStream())
            {
                // The whole Blob is read into memory before it is encoded. The IOException is
                // wrapped so that it fits the SQLException signature.
                json.value(Base64.byteArrayToBase64(in.readAllBytes()));
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }
        }
        else if (value instanceof Array)
        {
            writeElements((Object[]) ((Array) value).getArray());
        }
        else if (value instanceof Object[])
        {
            writeElements((Object[]) value);
        }
        else if (value instanceof Struct)
        {
            // Struct attributes become an array in attribute order, and the attribute names are
            // not written.
            writeElements(((Struct) value).getAttributes());
        }
        else if (value instanceof Iterable)
        {
            json.startArray();
            for (Object element : (Iterable<?>) value)
            {
                write(element);
            }
            json.endArray();
        }
        else if (value instanceof Map)
        {
            json.startObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                // String.valueOf turns a null key into the text "null".
                json.propertyName(String.valueOf(entry.getKey()));
                write(entry.getValue());
            }
            json.endObject();
        }
        else
        {
            // Any type not matched above falls back to its toString text.
            json.value(value.toString());
        }
    }

    private void writeElements(Object[] elements) throws SQLException
    {
        // This is shared by the Array, Object[] and Struct branches, and each element goes back
        // through write.
        json.startArray();
        for (Object element : elements)
        {
            write(element);
        }
        json.endArray();
    }

    private final JSONWriter json;
}
