package oracle.dbtools.raptor.datatypes;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * A value of a {@link DataType}: the typed Java value together with its type.
 */
public class DataValue
{
    /**
     * Creates the value.
     *
     * @param dataType the type
     * @param typedValue the Java value, already of the type's class, may be null
     */
    public DataValue(final DataType dataType, final Object typedValue)
    {
        this.dataType = Objects.requireNonNull(dataType);
        this.typedValue = typedValue;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Values compare with deepEquals so byte arrays match by content; hashCode uses
        // deepHashCode to stay consistent with this.
        return obj instanceof DataValue && dataType.equals(((DataValue) obj).dataType)
                && Objects.deepEquals(typedValue, ((DataValue) obj).typedValue);
    }

    /**
     * The type.
     *
     * @return the type
     */
    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * The Java value.
     *
     * @return the value, null for the null value
     */
    public Object getTypedValue()
    {
        return typedValue;
    }

    /**
     * The value as text, for writing it out.
     *
     * @return the text, holding null for the null value
     */
    public StringValue getStringValue()
    {
        // The null value gives a StringValue holding null, not the text "null".
        return new StringValue(typedValue == null ? null : text(typedValue));
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode(new Object[] { dataType, typedValue });
    }

    /**
     * Whether this is the null value of its type.
     *
     * @return true for null
     */
    public boolean isNull()
    {
        return typedValue == null;
    }

    /**
     * Whether the value's type is one the product can bind and read.
     *
     * @return true when supported
     */
    public boolean isSupported()
    {
        return dataType.isSupported();
    }

    /**
     * The value as text; {@code null} for the null value.
     */
    @Override
    public String toString()
    {
        return String.valueOf(typedValue);
    }

    private static String text(final Object value)
    {
        if (value instanceof byte[])
        {
            // Bytes are written as upper-case hex, two digits each, so {0x0a, 0xff} gives "0AFF".
            return HexFormat.of().withUpperCase().formatHex((byte[]) value);
        }
        if (value instanceof java.sql.Timestamp)
        {
            // A timestamp is written as an ISO-8601 instant in UTC, keeping its fractional
            // seconds.
            return ((java.sql.Timestamp) value).toInstant().toString();
        }
        return value.toString();
    }

    private final DataType dataType;
    private final Object typedValue;
}
