package oracle.dbtools.raptor.datatypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * A database type, described by its {@link TypeMetadata}, with the JDBC type code used to bind it
 * and the Java class its values take. It turns Java values, including text from requests, into
 * {@link DataValue}s of the type, and binds them to statements.
 */
public abstract class DataType
{
    /**
     * Creates the type.
     *
     * @param metadata what the type is
     * @param sqlType the JDBC type code ({@link java.sql.Types}) used to bind values
     * @param javaType the class values take
     * @param connectionProvider the connection the type was made for, may be null
     */
    protected DataType(final TypeMetadata metadata, final int sqlType, final Class<?> javaType,
            final DataTypeConnectionProvider connectionProvider)
    {
        // Must not be null: equals, hashCode, toString and getTypeName all read it.
        this.metadata = Objects.requireNonNull(metadata);
        this.sqlType = sqlType;
        // Object.class means no conversion, because toTypedValue then passes every value through.
        this.javaType = javaType == null ? Object.class : javaType;
        this.connectionProvider = connectionProvider;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Needs the exact same class. The connection provider is not compared, so one type made
        // for two connections counts as equal.
        return obj != null && obj.getClass() == getClass() && metadata.equals(((DataType) obj).metadata)
                && sqlType == ((DataType) obj).sqlType;
    }

    /**
     * A strategy that binds values of this type to one parameter of a statement.
     *
     * @param context the statement being bound
     * @param binding the parameter's name and direction
     * @return the strategy
     */
    public BindingStrategy getBind(final BindContext context, final DataBinding binding)
    {
        return new BindingStrategy(context, binding, this);
    }

    /**
     * The connection the type was made for.
     *
     * @return the provider, may be null
     */
    public DataTypeConnectionProvider getDataTypeConnectionProvider()
    {
        return connectionProvider;
    }

    /**
     * A value of this type. A {@link DataValue} of this type is returned as it is; anything else is
     * converted, text included, so "42" becomes a number for a numeric type. Null gives the null
     * value of the type.
     *
     * @param value the value
     * @return the value of this type
     * @throws IllegalArgumentException if the value cannot be converted
     */
    public DataValue getDataValue(final Object value)
    {
        if (value instanceof DataValue)
        {
            final DataValue dataValue = (DataValue) value;
            // An equal type gets the same instance back. Otherwise the typed value is converted
            // again, so a NUMBER value used for a VARCHAR2 type becomes text.
            if (this.equals(dataValue.getDataType()))
            {
                return dataValue;
            }
            return new DataValue(this, toTypedValue(dataValue.getTypedValue()));
        }
        return new DataValue(this, toTypedValue(value));
    }

    /**
     * The JDBC type code of this type.
     *
     * @param valueType the form of value being bound; every form binds with the same code here
     * @return the code, see {@link java.sql.Types}
     */
    public int getSqlDataType(final ValueType valueType)
    {
        return sqlType;
    }

    /**
     * What the type is.
     *
     * @return the metadata
     */
    public TypeMetadata getTypeMetadata()
    {
        return metadata;
    }

    /**
     * The base type name.
     *
     * @return the name, such as {@code NUMBER}
     */
    public String getTypeName()
    {
        return metadata.get_data_type();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(metadata, sqlType);
    }

    /**
     * Whether values of this type can be bound and read; types the product does not know are not.
     *
     * @return true when supported
     */
    public boolean isSupported()
    {
        // OTHER is the code DataTypeFactory gives types it cannot map.
        return sqlType != java.sql.Types.OTHER;
    }

    @Override
    public String toString()
    {
        return metadata.toString();
    }

    /**
     * Binds a value of this type to a statement parameter.
     *
     * @param stmt the statement
     * @param index the parameter position
     * @param value the value, may be null
     * @throws SQLException if the driver refuses it
     */
    protected void bindValue(final PreparedStatement stmt, final int index, final DataValue value) throws SQLException
    {
        // A null DataValue and a DataValue holding null both bind as SQL NULL with this type's
        // code.
        final Object typed = value == null ? null : value.getTypedValue();
        if (typed == null)
        {
            stmt.setNull(index, sqlType);
        }
        else if (typed instanceof String)
        {
            stmt.setString(index, (String) typed);
        }
        else if (typed instanceof byte[])
        {
            stmt.setBytes(index, (byte[]) typed);
        }
        else if (typed instanceof Reader)
        {
            // Readers and streams are bound without a length, so the driver reads them to their
            // end. They are not closed here.
            stmt.setCharacterStream(index, (Reader) typed);
        }
        else if (typed instanceof InputStream)
        {
            stmt.setBinaryStream(index, (InputStream) typed);
        }
        else
        {
            stmt.setObject(index, typed);
        }
    }

    /**
     * Reads the value an OUT parameter returned.
     *
     * @param stmt the statement
     * @param index the parameter position
     * @return the value as the driver gives it
     * @throws SQLException if it cannot be read
     */
    protected Object readValue(final CallableStatement stmt, final int index) throws SQLException
    {
        return stmt.getObject(index);
    }

    /**
     * Converts a value to the class of this type.
     *
     * @param value the value, may be null
     * @return the converted value, null for null or empty text of a non-text type
     * @throws IllegalArgumentException if it cannot be converted
     */
    protected Object toTypedValue(final Object value)
    {
        // Null, an Object.class type, and values already of the class come back unchanged, so no
        // conversion runs for them.
        if (value == null || javaType == Object.class || javaType.isInstance(value))
        {
            return value;
        }
        try
        {
            // Text conversion comes before the blank check, so blank text stays as it is for
            // character types.
            if (javaType == String.class)
            {
                return text(value);
            }
            // For every other type blank text means null. For example, "  " for NUMBER binds as
            // SQL NULL.
            if (value instanceof CharSequence && value.toString().trim().isEmpty())
            {
                return null;
            }
            if (javaType == BigDecimal.class)
            {
                if (value instanceof Boolean)
                {
                    // true becomes 1 and false becomes 0.
                    return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
                }
                // "1e3" gives 1E+3. Text such as "12abc" throws NumberFormatException, which is
                // rethrown below as IllegalArgumentException.
                return new BigDecimal(value.toString().trim());
            }
            if (javaType == Double.class)
            {
                return value instanceof Number ? ((Number) value).doubleValue()
                        : Double.valueOf(value.toString().trim());
            }
            if (javaType == Boolean.class)
            {
                if (value instanceof Number)
                {
                    // intValue truncates, so 0.5 gives false and 1.9 gives true.
                    return ((Number) value).intValue() != 0;
                }
                final String text = value.toString().trim();
                if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
                {
                    return Boolean.valueOf(text);
                }
                // Other text is read as a number: "0" gives false, "2" gives true, and "yes" fails
                // with IllegalArgumentException.
                return new BigDecimal(text).signum() != 0;
            }
            if (javaType == Timestamp.class)
            {
                return timestamp(value);
            }
            if (javaType == byte[].class)
            {
                return bytes(value);
            }
        }
        catch (final NumberFormatException | DateTimeParseException e)
        {
            throw new IllegalArgumentException("Not a value of type " + this + ": " + value, e);
        }
        catch (final SQLException | IOException e)
        {
            throw new IllegalArgumentException("Cannot read a value of type " + this + ": " + e.getMessage(), e);
        }
        // Java classes not handled above receive the value unconverted.
        return value;
    }

    private static byte[] bytes(final Object value) throws SQLException, IOException
    {
        if (value instanceof Blob)
        {
            final Blob blob = (Blob) value;
            // Blob positions start at 1, so this reads the whole value.
            return blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof InputStream)
        {
            // Reads the stream to its end. The caller keeps ownership and must close it.
            return ((InputStream) value).readAllBytes();
        }
        final String text = value.toString();
        // Even-length hex text is decoded, so "0AFF" gives the two bytes 0x0A and 0xFF. Odd
        // lengths or other characters fall back to UTF-8, so "ABC" gives three bytes. Text that
        // happens to be valid hex is always decoded.
        if (text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*"))
        {
            return HexFormat.of().parseHex(text);
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(final Object value) throws SQLException, IOException
    {
        if (value instanceof Clob)
        {
            final Clob clob = (Clob) value;
            // Clob positions start at 1, so this reads the whole value.
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Reader)
        {
            final StringWriter text = new StringWriter();
            ((Reader) value).transferTo(text);
            return text.toString();
        }
        return value.toString();
    }

    private static Timestamp timestamp(final Object value)
    {
        if (value instanceof java.util.Date)
        {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof LocalDateTime)
        {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate)
        {
            // Start of the day, in the JVM's default time zone.
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof Instant)
        {
            return Timestamp.from((Instant) value);
        }
        if (value instanceof OffsetDateTime)
        {
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        }
        if (value instanceof Number)
        {
            // A number is taken as milliseconds since the epoch.
            return new Timestamp(((Number) value).longValue());
        }
        final String text = value.toString().trim();
        // A trailing Z, or a T followed by an offset such as +01:00 or +0100, marks an instant. A
        // Z is rewritten as +00:00 before parsing.
        if (text.endsWith("Z") || text.matches(".*T.*[+-]\\d\\d:?\\d\\d$"))
        {
            return Timestamp.from(OffsetDateTime.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1)
                    + "+00:00" : text).toInstant());
        }
        // Other text containing a T is a local date-time, placed in the JVM's default zone by
        // Timestamp.valueOf.
        if (text.contains("T"))
        {
            return Timestamp.valueOf(LocalDateTime.parse(text));
        }
        // Ten characters are read as an ISO date at the start of the day.
        if (text.length() == 10)
        {
            return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
        }
        // Anything else must be in JDBC timestamp escape form. Timestamp.valueOf throws
        // IllegalArgumentException itself when it is not.
        return Timestamp.valueOf(text);
    }

    private final DataTypeConnectionProvider connectionProvider;
    private final Class<?> javaType;
    private final TypeMetadata metadata;
    private final int sqlType;
}
