package oracle.dbtools.http.cookies.auth;

import javax.inject.Inject;

import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Registers the {@link CookieSessionAuthenticator} of the first-party session cookie named
 * {@value CookieSessionAuthenticator#DEFAULT_COOKIE_NAME}, so that a request carrying a valid
 * session cookie is authenticated as the session's user.
 */
@Provides
public class CookieSessionAuthenticatorProvider extends CookieSessionAuthenticator
{
    @Inject
    public CookieSessionAuthenticatorProvider(Log log, Sessions sessions, HttpCookies cookies)
    {
        // All behavior is inherited; this subclass exists to give the injector a constructor to
        // call.
        super(log, sessions, cookies);
    }
}
