package oracle.dbtools.auth.sessions.node;

import oracle.dbtools.auth.sessions.SecurityTokenBase;

/**
 * A token made by this node: a random identifier with its kind, creation time and lifetime.
 */
final class NodeSecurityToken extends SecurityTokenBase
{
    NodeSecurityToken(Kind kind, String id, long created, long duration)
    {
        // The random identifier is the text the client presents back.
        super(kind, id, created, duration);
    }
}
