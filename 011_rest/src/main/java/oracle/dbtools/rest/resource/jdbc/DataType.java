package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;

/**
 * The kinds of column value the JSON writers know how to write.
 */
public enum DataType
{
    /**
     * UNSUPPORTED is the kind of any value that none of the checks below match.
     */
    BOOLEAN, NULL, NUMBER, TEXT, TIMESTAMP, ROWID, READER, RESULT_SET, UNSUPPORTED;

    /**
     * @param value a column value, as massaged by {@link ResultSets}
     * @return its kind
     */
    public static DataType datatype(Object value)
    {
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
        if (value instanceof Timestamp)
        {
            return TIMESTAMP;
        }
        if (value instanceof RowId)
        {
            return ROWID;
        }
        if (value instanceof Reader)
        {
            return READER;
        }
        if (value instanceof ResultSet)
        {
            return RESULT_SET;
        }
        // Any other class, for example a byte array, falls through to here; the caller decides
        // what to write.
        return UNSUPPORTED;
    }
}
