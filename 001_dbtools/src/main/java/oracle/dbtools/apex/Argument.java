package oracle.dbtools.apex;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One argument of a PL/SQL procedure, read from a row of the argument query of {@link Procedure}
 * (columns {@code column_name}, {@code data_type}, {@code type_name} and {@code length}).
 */
public class Argument
{
    /**
     * Null columns become empty strings, so the three text getters never return null. A null
     * length reads as 0, as ResultSet.getInt gives for SQL NULL.
     */
    public Argument(ResultSet rs) throws SQLException
    {
        col = text(rs.getString("column_name"));
        dataType = text(rs.getString("data_type"));
        typeName = text(rs.getString("type_name"));
        length = rs.getInt("length");
    }

    /**
     * The argument name, in upper case as the database reports it.
     */
    public String getCol()
    {
        return col;
    }

    /**
     * The JDBC type code of the argument, as text (for example "12" for VARCHAR2).
     */
    public String getDataType()
    {
        return dataType;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * The database type name, for example "VARCHAR2" or "PL/SQL TABLE".
     */
    public String getTypeName()
    {
        return typeName;
    }

    @Override
    public String toString()
    {
        return col + " " + typeName;
    }

    private static String text(String value)
    {
        return value == null ? "" : value;
    }

    private final String col;

    private final String dataType;

    private final int length;

    private final String typeName;
}
