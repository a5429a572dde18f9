package oracle.dbtools.plugin.api.json;

import java.math.BigDecimal;

/**
 * One event of a streamed JSON document: the start or end of an object or array, a property name,
 * or a scalar value. Instances are immutable and made by the static factory methods.
 */
public final class JSONToken
{
    /**
     * The kinds of JSON event.
     */
    public enum Type
    {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, STRING_VALUE, NUMERIC_VALUE, BOOLEAN_VALUE,
        NULL_VALUE;
    }

    /**
     * Private, so tokens come only from the factories; the valueless kinds and both booleans reuse
     * the shared constants below.
     */
    private JSONToken(Type type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public static JSONToken startObject()
    {
        return START_OBJECT;
    }

    public static JSONToken endObject()
    {
        return END_OBJECT;
    }

    public static JSONToken startArray()
    {
        return START_ARRAY;
    }

    public static JSONToken endArray()
    {
        return END_ARRAY;
    }

    public static JSONToken nullValue()
    {
        return NULL;
    }

    public static JSONToken propertyName(String name)
    {
        return new JSONToken(Type.PROPERTY_NAME, name);
    }

    public static JSONToken stringValue(String value)
    {
        return new JSONToken(Type.STRING_VALUE, value);
    }

    public static JSONToken numberValue(Number value)
    {
        return new JSONToken(Type.NUMERIC_VALUE, value);
    }

    public static JSONToken booleanValue(boolean value)
    {
        // Both booleans reuse shared instances, so no token is allocated; equals still compares by
        // value, not identity.
        return value ? TRUE : FALSE;
    }

    public Type type()
    {
        return type;
    }

    /**
     * @return the property name of a PROPERTY_NAME token, otherwise null
     */
    public String propertyName()
    {
        return type == Type.PROPERTY_NAME ? (String) value : null;
    }

    /**
     * @return the text of a value token (a number or boolean in its JSON text form), otherwise null
     */
    public String stringValue()
    {
        switch (type)
        {
        case STRING_VALUE:
            return (String) value;
        case NUMERIC_VALUE:
        case BOOLEAN_VALUE:
            return value.toString();
        default:
            return null;
        }
    }

    /**
     * @return the number of a NUMERIC_VALUE token, or a STRING_VALUE parsed as a decimal
     * @throws NumberFormatException if a string value is not a number
     * @throws IllegalStateException for any other token
     */
    public Number numberValue()
    {
        if (type == Type.NUMERIC_VALUE)
        {
            return (Number) value;
        }
        if (type == Type.STRING_VALUE)
        {
            // Blanks around the text are trimmed first, so " 12.5 " gives 12.5; an empty or blank
            // string throws NumberFormatException.
            return new BigDecimal(((String) value).trim());
        }
        throw new IllegalStateException("Not a number: " + this);
    }

    /**
     * @return the value of a BOOLEAN_VALUE token, or a STRING_VALUE equal to "true" ignoring case
     * @throws IllegalStateException for any other token
     */
    public boolean booleanValue()
    {
        if (type == Type.BOOLEAN_VALUE)
        {
            return (Boolean) value;
        }
        if (type == Type.STRING_VALUE)
        {
            // Any text other than "true" in some case gives false, so "yes" or "1" read as false;
            // a string value never throws here.
            return Boolean.parseBoolean((String) value);
        }
        throw new IllegalStateException("Not a boolean: " + this);
    }

    /**
     * @return true for the value tokens (string, number, boolean, null)
     */
    public boolean isScalar()
    {
        switch (type)
        {
        case STRING_VALUE:
        case NUMERIC_VALUE:
        case BOOLEAN_VALUE:
        case NULL_VALUE:
            return true;
        default:
            return false;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof JSONToken))
        {
            return false;
        }
        JSONToken other = (JSONToken) obj;
        // Tokens are equal by kind and value; numbers compare through Number.equals, so a token
        // holding Integer 1 differs from one holding Long 1.
        return type == other.type && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode()
    {
        // Kept in step with equals: valueless kinds hash by their type alone.
        return type.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString()
    {
        // For example "START_OBJECT", or "PROPERTY_NAME(id)" for a named property.
        return value == null ? type.name() : type.name() + "(" + value + ")";
    }

    private static final JSONToken START_OBJECT = new JSONToken(Type.START_OBJECT, null);
    private static final JSONToken END_OBJECT = new JSONToken(Type.END_OBJECT, null);
    private static final JSONToken START_ARRAY = new JSONToken(Type.START_ARRAY, null);
    private static final JSONToken END_ARRAY = new JSONToken(Type.END_ARRAY, null);
    private static final JSONToken NULL = new JSONToken(Type.NULL_VALUE, null);
    private static final JSONToken TRUE = new JSONToken(Type.BOOLEAN_VALUE, Boolean.TRUE);
    private static final JSONToken FALSE = new JSONToken(Type.BOOLEAN_VALUE, Boolean.FALSE);

    private final Type type;
    private final Object value;
}
