package oracle.dbtools.plugin.api.json;

import java.io.Reader;

/**
 * Writes a JSON document as a stream of events: objects and arrays are opened and closed,
 * properties are named and then given a value. Every method returns this writer, so calls can be
 * chained. Output failures are reported as {@link JSONIOException}. The text written so far is
 * flushed whenever the outermost object or array is closed, and by {@link #flush()}.
 */
public interface JSONWriter
{
    /**
     * Closes the array being written.
     *
     * @return this
     */
    JSONWriter endArray();

    /**
     * Closes the object being written.
     *
     * @return this
     */
    JSONWriter endObject();

    /**
     * Writes any buffered text to the output.
     *
     * @return this
     */
    JSONWriter flush();

    /**
     * Writes a null value.
     *
     * @return this
     */
    JSONWriter nullValue();

    /**
     * Writes a property: its name, then its value. Text becomes a string, numbers and booleans
     * keep their JSON form, null becomes null, and anything else is written as its text form.
     *
     * @param name the property name
     * @param value the value
     * @return this
     */
    JSONWriter property(String name, Object value);

    /**
     * Writes a property name; the next value written is its value.
     *
     * @param name the property name
     * @return this
     */
    JSONWriter propertyName(String name);

    /**
     * Opens an array.
     *
     * @return this
     */
    JSONWriter startArray();

    /**
     * Opens an object.
     *
     * @return this
     */
    JSONWriter startObject();

    /**
     * Writes a boolean.
     *
     * @param value the value
     * @return this
     */
    JSONWriter value(boolean value);

    /**
     * Writes a string; null writes null.
     *
     * @param value the value
     * @return this
     */
    JSONWriter value(CharSequence value);

    /**
     * Writes a number.
     *
     * @param value the value
     * @return this
     */
    JSONWriter value(double value);

    /**
     * Writes a number.
     *
     * @param value the value
     * @return this
     */
    JSONWriter value(long value);

    /**
     * Writes a number; null writes null.
     *
     * @param value the value
     * @return this
     */
    JSONWriter value(Number value);

    /**
     * Writes a string read from a reader to its end; null writes null. The reader is not closed.
     *
     * @param value the characters
     * @return this
     */
    JSONWriter value(Reader value);
}
