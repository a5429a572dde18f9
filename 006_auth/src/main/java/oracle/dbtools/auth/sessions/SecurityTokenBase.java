package oracle.dbtools.auth.sessions;

import oracle.dbtools.common.util.CharSequenceMixin;

/**
 * Base of tokens: the text the client presents back, with the token's kind, creation time and
 * lifetime.
 */
public abstract class SecurityTokenBase extends CharSequenceMixin implements SecurityToken
{
    /**
     * The two units differ: created is in milliseconds since the epoch, while duration is in
     * seconds. The text becomes the token's character content.
     */
    protected SecurityTokenBase(Kind kind, CharSequence text, long created, long duration)
    {
        super(text);
        this.kind = kind;
        this.created = created;
        this.duration = duration;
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

    private final long created;
    private final long duration;
    private final Kind kind;
}
