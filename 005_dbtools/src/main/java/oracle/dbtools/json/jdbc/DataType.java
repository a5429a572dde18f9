package oracle.dbtools.json.jdbc;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * The kinds of column value a result set gives, as they are written in JSON.
 */
enum DataType
{
    /** A boolean, written as true or false. */
    BOOLEAN,
    /** SQL NULL, written as null. */
    NULL,
    /** A number. */
    NUMBER,
    /** Any other value; written as null. */
    OTHER,
    /** Character data to stream, such as a CLOB. */
    READER,
    /** A nested cursor, written as an array of rows. */
    RESULT_SET,
    /** Text. */
    TEXT,
    /** A date or timestamp, written in ISO 8601 form. */
    TIMESTAMP;

    /**
     * The kind of a value.
     *
     * @param value the value
     * @return the kind
     */
    static DataType datatype(final Object value)
    {
        // Checked first, so a null value gives NULL rather than falling through to OTHER.
        if (value == null)
        {
            return NULL;
        }
        if (value instanceof CharSequence)
        {
            return TEXT;
        }
        if (value instanceof Number)
        {
            return NUMBER;
        }
        if (value instanceof Boolean)
        {
            return BOOLEAN;
        }
        // Only java.sql.Timestamp matches here; a plain java.util.Date or java.sql.Date does not,
        // and ends as OTHER.
        if (value instanceof Timestamp)
        {
            return TIMESTAMP;
        }
        if (value instanceof Reader)
        {
            return READER;
        }
        if (value instanceof ResultSet)
        {
            return RESULT_SET;
        }
        // Anything unmatched, such as a byte array, is OTHER.
        return OTHER;
    }
}
