package oracle.dbtools.raptor.datatypes;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Works out {@link DataType}s from type names, column metadata and type attributes. The built-in
 * Oracle types and the standard SQL types are known: character types become text, numeric types
 * {@link BigDecimal} (binary floating point types {@link Double}), date and time types
 * {@link Timestamp}, LOBs and raw types text or bytes, and {@code BOOLEAN} a boolean. Other
 * types are described but not supported.
 */
public class DataTypeFactory
{
    /**
     * Creates a factory.
     */
    protected DataTypeFactory()
    {
    }

    /**
     * The factory of this process.
     *
     * @return the factory
     */
    public static DataTypeFactory getLocalInstance()
    {
        return INSTANCE;
    }

    /**
     * A bind context for a statement of the given class.
     *
     * @param statementClass the statement class the driver uses
     * @param connectionProvider the connection of the statement's types
     * @return the context
     */
    public BindContext getBindContext(final Class<?> statementClass,
            final DataTypeConnectionProvider connectionProvider)
    {
        return new BindContext(connectionProvider);
    }

    /**
     * A statement parameter.
     *
     * @param name the name or bind token
     * @param dataType the type
     * @param mode the direction
     * @return the parameter
     */
    public DataParameter getDataParameter(final String name, final DataType dataType, final BindingMode mode)
    {
        return new DataParameter(name, dataType, mode);
    }

    /**
     * The type a metadata describes, for values used on the given connection.
     *
     * @param connection the connection, may be null
     * @param metadata the metadata
     * @return the type, never null; {@link DataType#isSupported()} tells whether it can be used
     */
    public DataType getDataType(final Connection connection, final TypeMetadata metadata)
    {
        // Each call wraps the connection anew. FixedConnection compares by connection identity, so
        // wrappers of the same connection are equal.
        final DataTypeConnectionProvider provider = new FixedConnection(connection);
        final String name = normalized(metadata.get_data_type());
        // Cursor names are checked before the table and give a CURSOR type.
        if (name != null && CURSORS.contains(name))
        {
            return new CURSOR(metadata, provider);
        }
        Standard standard = name == null ? null : STANDARD.get(name);
        // Variants not listed by their full name, such as TIMESTAMP WITH TIME ZONE, fall back to
        // plain TIMESTAMP.
        if (standard == null && name != null && name.startsWith("TIMESTAMP"))
        {
            standard = STANDARD.get("TIMESTAMP");
        }
        // INTERVAL types are carried and bound as text.
        if (standard == null && name != null && name.startsWith("INTERVAL"))
        {
            standard = STANDARD.get("VARCHAR2");
        }
        // The JDBC type code is consulted only when the name gave nothing, so a name match
        // overrides the code.
        if (standard == null)
        {
            final Integer sqlType = metadata.getInteger(TypeMetadata.Attribute.SQL_TYPE);
            if (sqlType != null)
            {
                standard = byJdbcType(sqlType);
            }
        }
        if (standard == null)
        {
            // Unknown types still get a DataType. OTHER marks them unsupported, and Object.class
            // passes their values through unconverted.
            return new StandardDataType(metadata, Types.OTHER, Object.class, provider);
        }
        return new StandardDataType(metadata, standard.sqlType, standard.javaType, provider);
    }

    /**
     * The names of the types this factory supports.
     *
     * @param connectionClass the class of the connections the types are for
     * @return the type names
     */
    public Set<String> getSupportedTypes(final Class<? extends Connection> connectionClass)
    {
        // Lists only the table's names. Cursor names and the TIMESTAMP and INTERVAL prefix
        // fallbacks are accepted by getDataType but not listed here.
        return Collections.unmodifiableSet(STANDARD.keySet());
    }

    /**
     * The metadata of a type name as written in SQL, such as {@code VARCHAR2(20)} or
     * {@code NUMBER(10,2)}.
     *
     * @param connection the connection, may be null
     * @param typeName the type name
     * @return the metadata
     */
    public TypeMetadata getTypeMetadata(final Connection connection, final String typeName)
    {
        final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        if (typeName != null)
        {
            final Matcher m = TYPE_NAME.matcher(typeName.trim());
            // "VARCHAR2(20 CHAR)" gives base VARCHAR2 with size 20, dropping CHAR. "NUMBER(10,2)"
            // gives size 10 and scale 2, and "NUMBER(5,-2)" gives scale -2.
            if (m.matches())
            {
                final String base = DataTypesUtil.reformatDataTypeString(m.group(1));
                attributes.put(TypeMetadata.Attribute.BASE_TYPE, base);
                if (m.group(2) != null)
                {
                    final Standard standard = STANDARD.get(normalized(base));
                    // A size too large for an int throws NumberFormatException.
                    final int size = Integer.parseInt(m.group(2));
                    // The size of a character type is a length. For any other type, including
                    // unknown bases, it is a precision.
                    if (standard != null && standard.javaType == String.class)
                    {
                        attributes.put(TypeMetadata.Attribute.CHAR_LENGTH, size);
                    }
                    else
                    {
                        attributes.put(TypeMetadata.Attribute.DATA_PRECISION, size);
                    }
                }
                if (m.group(3) != null)
                {
                    attributes.put(TypeMetadata.Attribute.DATA_SCALE, Integer.parseInt(m.group(3)));
                }
            }
            else
            {
                // Text the pattern cannot fit is kept whole as the base. For example,
                // "TIMESTAMP(6) WITH TIME ZONE" has text after the parentheses, and getDataType
                // later maps it by its TIMESTAMP prefix.
                attributes.put(TypeMetadata.Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(typeName));
            }
        }
        return new TypeMetadata(attributes);
    }

    /**
     * Metadata from type attributes.
     *
     * @param attributes the attributes
     * @return the metadata
     */
    public TypeMetadata getTypeMetadata(final Map<TypeMetadata.Attribute, Object> attributes)
    {
        return new TypeMetadata(attributes);
    }

    /**
     * The metadata of a result set column.
     *
     * @param metadata the result set metadata
     * @param column the column, from 1
     * @return the metadata
     * @throws IllegalArgumentException if the driver cannot describe the column
     */
    public TypeMetadata getTypeMetadata(final ResultSetMetaData metadata, final int column)
    {
        try
        {
            final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
            attributes.put(TypeMetadata.Attribute.BASE_TYPE,
                    DataTypesUtil.reformatDataTypeString(metadata.getColumnTypeName(column)));
            attributes.put(TypeMetadata.Attribute.SQL_TYPE, metadata.getColumnType(column));
            final int precision = metadata.getPrecision(column);
            // Drivers report 0 where precision does not apply. In that case neither precision nor
            // scale is recorded.
            if (precision > 0)
            {
                attributes.put(TypeMetadata.Attribute.DATA_PRECISION, precision);
                attributes.put(TypeMetadata.Attribute.DATA_SCALE, metadata.getScale(column));
            }
            return new TypeMetadata(attributes);
        }
        catch (final SQLException e)
        {
            throw new IllegalArgumentException("Cannot describe column " + column + ": " + e.getMessage(), e);
        }
    }

    /**
     * Forgets anything held for a connection. Types hold their connection only through their
     * {@link DataTypeConnectionProvider}, so there is nothing kept here to forget.
     *
     * @param connection the connection
     */
    public void release(final Connection connection)
    {
        // Nothing is cached per connection.
    }

    private static Standard byJdbcType(final int sqlType)
    {
        switch (sqlType)
        {
        case Types.CHAR:
        case Types.NCHAR:
        case Types.VARCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.ROWID:
            // Keeps the driver's own character code.
            return new Standard(sqlType, String.class);
        case Types.CLOB:
        case Types.NCLOB:
            // NCLOB is bound with the CLOB code.
            return new Standard(Types.CLOB, String.class);
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DECIMAL:
        case Types.NUMERIC:
            // All integer widths become NUMERIC with BigDecimal, so no value is narrowed.
            return new Standard(Types.NUMERIC, BigDecimal.class);
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return new Standard(Types.DOUBLE, Double.class);
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case Types.TIME_WITH_TIMEZONE:
            // Time-only and zoned types are all bound as plain TIMESTAMP.
            return new Standard(Types.TIMESTAMP, Timestamp.class);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return new Standard(Types.VARBINARY, byte[].class);
        case Types.BLOB:
            return new Standard(Types.BLOB, byte[].class);
        case Types.BOOLEAN:
        case Types.BIT:
            // BIT is treated as a boolean.
            return new Standard(Types.BOOLEAN, Boolean.class);
        default:
            return null;
        }
    }

    private static String normalized(final String name)
    {
        // Upper-cases and collapses runs of spaces, so " double   precision " becomes "DOUBLE
        // PRECISION".
        return name == null ? null : name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * The connection a type was made for.
     */
    private static final class FixedConnection implements DataTypeConnectionProvider
    {
        FixedConnection(final Connection connection)
        {
            this.connection = connection;
        }

        @Override
        public boolean equals(final Object obj)
        {
            // Identity, not Connection.equals; two wrappers of a null connection are equal.
            return obj instanceof FixedConnection && ((FixedConnection) obj).connection == connection;
        }

        @Override
        public Connection getDataTypeConnection()
        {
            return connection;
        }

        @Override
        public int hashCode()
        {
            // Matches the identity equality, and a null connection hashes to 0.
            return System.identityHashCode(connection);
        }

        private final Connection connection;
    }

    /**
     * How a built-in type is bound and what class its values take.
     */
    private static final class Standard
    {
        Standard(final int sqlType, final Class<?> javaType)
        {
            this.sqlType = sqlType;
            this.javaType = javaType;
        }

        private final Class<?> javaType;
        private final int sqlType;
    }

    private static void standard(final int sqlType, final Class<?> javaType, final String... names)
    {
        for (final String name : names)
        {
            STANDARD.put(name, new Standard(sqlType, javaType));
        }
    }

    /**
     * Compared after normalizing, so entries must be upper case with single spaces.
     */
    private static final Set<String> CURSORS = new java.util.HashSet<>(
            java.util.Arrays.asList("REF CURSOR", "SYS_REFCURSOR", "CURSOR"));

    private static final DataTypeFactory INSTANCE = new DataTypeFactory();

    /**
     * Insertion-ordered, so getSupportedTypes lists names in the order they are registered below.
     */
    private static final Map<String, Standard> STANDARD = new LinkedHashMap<>();

    /**
     * Groups: the base name (letters, digits, underscores, spaces), then an optional size, and
     * after a comma an optional signed scale.
     */
    private static final Pattern TYPE_NAME = Pattern
            .compile("([A-Za-z_][A-Za-z0-9_ ]*?)\\s*"
                    + "(?:\\(\\s*(\\d+)\\s*(?:(?:CHAR|BYTE)\\s*)?(?:,\\s*(-?\\d+)\\s*)?\\))?",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Static fields initialise in text order, so this block must stay below STANDARD.
     */
    static
    {
        standard(Types.VARCHAR, String.class, "VARCHAR2", "VARCHAR", "NVARCHAR2", "NVARCHAR", "LONG", "ROWID", "UROWID",
                "CHARACTER VARYING", "LONG VARCHAR");
        standard(Types.CHAR, String.class, "CHAR", "NCHAR", "CHARACTER");
        // XMLTYPE values are handled as CLOB text.
        standard(Types.CLOB, String.class, "CLOB", "NCLOB", "XMLTYPE");
        // The name FLOAT maps here to NUMERIC with BigDecimal, while the JDBC FLOAT code maps to
        // DOUBLE; a name match takes precedence.
        standard(Types.NUMERIC, BigDecimal.class, "NUMBER", "NUMERIC", "DECIMAL", "DEC", "INTEGER", "INT", "SMALLINT",
                "BIGINT", "FLOAT", "REAL", "PLS_INTEGER", "BINARY_INTEGER", "NATURAL", "NATURALN", "POSITIVE",
                "POSITIVEN", "SIGNTYPE", "SIMPLE_INTEGER");
        standard(Types.DOUBLE, Double.class, "BINARY_DOUBLE", "BINARY_FLOAT", "DOUBLE", "DOUBLE PRECISION");
        standard(Types.TIMESTAMP, Timestamp.class, "DATE", "TIMESTAMP", "TIME");
        standard(Types.VARBINARY, byte[].class, "RAW", "LONG RAW", "VARCHAR FOR BIT DATA", "BINARY", "VARBINARY");
        standard(Types.BLOB, byte[].class, "BLOB");
        // Normalizing keeps the slash, so "pl/sql boolean" still matches this entry.
        standard(Types.BOOLEAN, Boolean.class, "BOOLEAN", "PL/SQL BOOLEAN");
    }
}
