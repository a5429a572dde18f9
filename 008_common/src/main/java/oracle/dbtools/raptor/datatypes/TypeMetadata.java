package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Describes a database type: its base type name (such as {@code NUMBER} or {@code VARCHAR2}) and
 * the attributes that refine it, such as precision, scale or character length.
 */
public final class TypeMetadata
{
    /**
     * The attributes a type may have.
     */
    public enum Attribute
    {
        /** The base type name, such as {@code VARCHAR2}, as a String. */
        BASE_TYPE,
        /** The character length, as an Integer. */
        CHAR_LENGTH,
        /** Whether the length counts characters ({@code C}) or bytes ({@code B}), as a String. */
        CHAR_USED,
        /** The precision, as an Integer. */
        DATA_PRECISION,
        /** The scale, as an Integer. */
        DATA_SCALE,
        /** The JDBC type code reported by the driver ({@link java.sql.Types}), as an Integer. */
        SQL_TYPE,
        /** The name of a user defined type, as a String. */
        TYPE_NAME,
        /** The owner of a user defined type, as a String. */
        TYPE_OWNER
    }

    /**
     * Creates the metadata; null values are left out.
     *
     * @param attributes the attributes
     */
    public TypeMetadata(final Map<Attribute, Object> attributes)
    {
        // The EnumMap keeps attributes in declaration order, whatever order the caller's map has.
        final Map<Attribute, Object> copy = new EnumMap<>(Attribute.class);
        if (attributes != null)
        {
            for (final Map.Entry<Attribute, Object> entry : attributes.entrySet())
            {
                // Entries with a null key or value are dropped, so get returning null always means
                // the attribute is not set.
                if (entry.getKey() != null && entry.getValue() != null)
                {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // This is a copy, so later changes to the caller's map do not reach this metadata.
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Values are compared with their own equals, so Integer 10 and the text "10" make
        // different metadata, although getInteger reads both as 10.
        return obj instanceof TypeMetadata && attributes.equals(((TypeMetadata) obj).attributes);
    }

    /**
     * The value of an attribute.
     *
     * @param attribute the attribute
     * @return the value, or null when not set
     */
    public Object get(final Attribute attribute)
    {
        return attributes.get(attribute);
    }

    /**
     * The base type name.
     *
     * @return the name, such as {@code NUMBER}, or null
     */
    public String get_data_type()
    {
        final Object baseType = attributes.get(Attribute.BASE_TYPE);
        return baseType == null ? null : baseType.toString();
    }

    /**
     * The attributes.
     *
     * @return the attributes, unmodifiable
     */
    public Map<Attribute, Object> getAttributes()
    {
        return attributes;
    }

    /**
     * An Integer attribute.
     *
     * @param attribute the attribute
     * @return the value, or null when not set or not a number
     */
    public Integer getInteger(final Attribute attribute)
    {
        final Object value = attributes.get(attribute);
        if (value instanceof Number)
        {
            // Other Number types are narrowed with intValue, so 12.7 becomes 12 and values outside
            // the int range wrap.
            return ((Number) value).intValue();
        }
        if (value != null)
        {
            try
            {
                // Text is trimmed before parsing, so " 42 " gives 42; text that is not a whole
                // number, such as "C", gives null.
                return Integer.valueOf(value.toString().trim());
            }
            catch (final NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(attributes);
    }

    @Override
    public String toString()
    {
        // A missing base type is written as "null".
        final StringBuilder b = new StringBuilder(String.valueOf(get_data_type()));
        final Integer length = getInteger(Attribute.CHAR_LENGTH);
        final Integer precision = getInteger(Attribute.DATA_PRECISION);
        final Integer scale = getInteger(Attribute.DATA_SCALE);
        // Length wins over precision, giving VARCHAR2(20). Precision alone gives NUMBER(10),
        // precision with scale NUMBER(10,2); a scale without a precision is not written.
        if (length != null)
        {
            b.append('(').append(length).append(')');
        }
        else if (precision != null)
        {
            b.append('(').append(precision);
            if (scale != null)
            {
                b.append(',').append(scale);
            }
            b.append(')');
        }
        return b.toString();
    }

    private final Map<Attribute, Object> attributes;
}
