package oracle.dbtools.auth.sessions;

/**
 * Accepts a token of the expected kind while its lifetime lasts: from its creation time until
 * its duration has passed, measured against a fixed point in time.
 */
public class TokenDurationValidator implements SecurityTokenValidator
{
    private final SecurityToken.Kind kind;
    private final long now;

    /**
     * @param kind the kind of token expected
     * @param now the time of validation, in milliseconds since the epoch
     */
    public TokenDurationValidator(SecurityToken.Kind kind, long now)
    {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public boolean isValid(SecurityToken token)
    {
        if (token == null || kind != token.kind())
        {
            return false;
        }
        // For example, created 1000 and duration 60 give expires 61000.
        long created = token.created();
        // Duration is in seconds and created is in milliseconds, hence the factor of 1000. A time
        // equal to expires is already refused.
        long expires = created + token.duration() * 1000L;
        // a token from the future was not made by this clock and is refused too
        return created <= now && now < expires;
    }
}
