package oracle.dbtools.auth.sessions.node;

import oracle.dbtools.auth.sessions.SecurityToken;

/**
 * A token made by this node: a random identifier with its kind, creation time and lifetime.
 */
final class NodeSecurityToken implements SecurityToken
{
    private final long created;
    private final long duration;
    private final String id;
    private final Kind kind;

    NodeSecurityToken(Kind kind, String id, long created, long duration)
    {
        this.kind = kind;
        this.id = id;
        this.created = created;
        this.duration = duration;
    }

    @Override
    public char charAt(int index)
    {
        return id.charAt(index);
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
        return id.length();
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return id.subSequence(start, end);
    }

    @Override
    public String toString()
    {
        return id;
    }
}
