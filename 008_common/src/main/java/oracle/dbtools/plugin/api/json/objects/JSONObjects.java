package oracle.dbtools.plugin.api.json.objects;

import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Reads JSON documents into objects and writes objects as JSON. Objects read are
 * {@link JSONObject}s, {@link JSONArray}s, strings, numbers (as {@link java.math.BigDecimal}), booleans
 * and null.
 */
public interface JSONObjects
{
    /**
     * Reads a JSON document.
     *
     * @param in the document, UTF-8, UTF-16 or UTF-32
     * @return the value of the document
     * @throws oracle.dbtools.plugin.api.json.JSONIOException if it cannot be read or is not JSON
     */
    Object read(InputStream in);

    /**
     * Reads a JSON document.
     *
     * @param in the document
     * @return the value of the document
     * @throws oracle.dbtools.plugin.api.json.JSONIOException if it cannot be read or is not JSON
     */
    Object read(Reader in);

    /**
     * Writes a value: {@link JSONObject}s and maps become objects, {@link JSONArray}s, iterables
     * and arrays become arrays, text, numbers, booleans and null keep their JSON form, and any
     * other value is written as its text form.
     *
     * @param json where to write
     * @param value the value
     */
    void write(JSONWriter json, Object value);
}
