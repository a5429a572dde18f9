package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A challenge sent to a client that has not been authenticated or authorized, as the value of one
 * {@code WWW-Authenticate} header (RFC 7235). Its text is localized through {@link Translatable}.
 */
public interface AuthenticationChallenge extends Translatable
{
    /**
     * @return the authentication scheme, for example {@code Bearer} or {@code Basic}
     */
    String scheme();
}
