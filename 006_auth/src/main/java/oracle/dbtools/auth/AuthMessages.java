package oracle.dbtools.auth;

/**
 * Names the bundle {@code oracle.dbtools.auth.AuthMessages} that holds the messages of the
 * authentication services, for {@link oracle.dbtools.common.TranslatableMessage}.
 */
public final class AuthMessages
{
    /**
     * No instances; the class only names the message bundle.
     */
    private AuthMessages()
    {
    }
}
