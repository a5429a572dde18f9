package oracle.dbtools.raptor.datatypes.util;

/**
 * The text form of a database value, which may be SQL null.
 */
public final class StringValue
{
    /**
     * @param text the text, or null for SQL null
     */
    public StringValue(String text)
    {
        this.text = text;
    }

    /**
     * @return true for SQL null
     */
    public boolean isNull()
    {
        return text == null;
    }

    /**
     * @return the text, or null for SQL null
     */
    @Override
    public String toString()
    {
        return text;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two SQL nulls are equal, and SQL null never equals an empty string.
        return obj instanceof StringValue && java.util.Objects.equals(text, ((StringValue) obj).text);
    }

    @Override
    public int hashCode()
    {
        // Null hashes to 0 to agree with equals. An empty text also hashes to 0, though the two
        // are unequal.
        return text == null ? 0 : text.hashCode();
    }

    private final String text;
}
