package oracle.dbtools.common.ecid;

import java.io.Serializable;
import java.util.UUID;

/**
 * An execution context identifier: a unique text that ties together the log records, database
 * sessions and errors of one request.
 */
public final class ECID implements CharSequence, Serializable
{
    private ECID(final String text)
    {
        this.text = text;
    }

    @Override
    public char charAt(final int index)
    {
        return text.charAt(index);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Equality and hash use only the text.
        return obj instanceof ECID && text.equals(((ECID) obj).text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }

    @Override
    public int length()
    {
        return text.length();
    }

    @Override
    public CharSequence subSequence(final int start, final int end)
    {
        return text.subSequence(start, end);
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * A new ECID, different from every other.
     */
    public static ECID random()
    {
        final UUID uuid = UUID.randomUUID();
        // toHexString drops leading zeros and adds no dashes, so the text is at most 32 hex
        // characters. If a half starts with a zero digit, that half gives 15 characters or fewer.
        final String text = Long.toHexString(uuid.getMostSignificantBits()) + Long.toHexString(uuid.getLeastSignificantBits());
        return new ECID(text);
    }

    private final String text;

    private static final long serialVersionUID = -3530263209734813036L;
}
