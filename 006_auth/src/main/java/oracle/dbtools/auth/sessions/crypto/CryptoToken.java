package oracle.dbtools.auth.sessions.crypto;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.sessions.SecurityTokenBase;

/**
 * A token whose text is a sealed {@link CryptoMessage} holding the whole session.
 */
final class CryptoToken extends SecurityTokenBase
{
    CryptoToken(Kind kind, CryptoMessage message, long created, long duration)
    {
        // Only the message's text is kept; the message object itself is not.
        super(kind, message.toString(), created, duration);
    }
}
