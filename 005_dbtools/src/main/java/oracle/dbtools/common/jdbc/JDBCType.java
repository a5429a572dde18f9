package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.jdbc.OracleBfile;

/**
 * The Java classes statements bind and read the built-in database types as.
 */
public final class JDBCType
{
    private JDBCType()
    {
    }

    /**
     * The Java class of a built-in type, as named by the data dictionary: text for character
     * types, {@link BigDecimal} for numbers, {@link Timestamp} for dates and timestamps, readers and
     * streams for LOBs and LONGs, {@link RowId} for row ids, {@link ResultSet} for cursors.
     *
     * @param dataType the type name, such as {@code VARCHAR2} or {@code TIMESTAMP(6)}
     * @return the class, or null for a type that is not built in
     */
    public static Class<?> javaType(final String dataType)
    {
        if (dataType == null)
        {
            return null;
        }
        // Parenthesised parts are removed, runs of spaces are collapsed and the name is
        // upper-cased. For example, "timestamp(6)  with time zone" becomes "TIMESTAMP WITH TIME
        // ZONE" and "long   raw" becomes "LONG RAW".
        final String name = dataType.replaceAll("\\([^)]*\\)", "").trim().replaceAll("\\s+", " ")
                .toUpperCase(Locale.ROOT);
        final Class<?> type = TYPES.get(name);
        if (type != null)
        {
            return type;
        }
        // Timestamp forms with zone suffixes are not keys, so they are caught by prefix.
        if (name.startsWith("TIMESTAMP"))
        {
            return Timestamp.class;
        }
        // Interval types of any form are read as text.
        if (name.startsWith("INTERVAL"))
        {
            return String.class;
        }
        return null;
    }

    private static void map(final Class<?> type, final String... names)
    {
        for (final String name : names)
        {
            TYPES.put(name, type);
        }
    }

    /**
     * Keys are upper case, single-spaced and without parentheses, the form javaType reduces names
     * to.
     */
    private static final Map<String, Class<?>> TYPES = new LinkedHashMap<>();

    static
    {
        map(String.class, "CHAR", "NCHAR", "VARCHAR", "VARCHAR2", "NVARCHAR2", "CHARACTER", "RAW");
        map(BigDecimal.class, "NUMBER", "FLOAT", "INTEGER", "DECIMAL", "NUMERIC", "BINARY_FLOAT", "BINARY_DOUBLE",
                "PLS_INTEGER", "BINARY_INTEGER", "SMALLINT", "INT");
        map(Timestamp.class, "DATE", "TIMESTAMP");
        map(Reader.class, "CLOB", "NCLOB");
        map(InputStream.class, "BLOB", "LONG", "LONG RAW");
        map(RowId.class, "ROWID", "UROWID");
        map(OracleBfile.class, "BFILE");
        map(ResultSet.class, "REF CURSOR", "SYS_REFCURSOR");
    }
}
