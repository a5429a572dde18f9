package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.sessions.SecurityToken;

/**
 * A token whose text is a sealed {@link CryptoMessage} holding the whole session.
 */
final class CryptoToken implements SecurityToken
{
    private final long created;
    private final long duration;
    private final Kind kind;
    private final CryptoMessage message;

    CryptoToken(Kind kind, CryptoMessage message, long created, long duration)
    {
        this.kind = kind;
        this.message = message;
        this.created = created;
        this.duration = duration;
    }

    @Override
    public char charAt(int index)
    {
        return toString().charAt(index);
    }

    @Override
    public long created()
    {
        return created;
    }

    @Override
    public long duration()
    {
        return duration;
    }

    @Override
    public Kind kind()
    {
        return kind;
    }

    @Override
    public int length()
    {
        return toString().length();
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return toString().subSequence(start, end);
    }

    @Override
    public String toString()
    {
        return message.toString();
    }
}
