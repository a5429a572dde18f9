/*
 * Authenticates a request from a session cookie by handing the work to a CookieSessionValidator
 * built from the cookie name, the cookie access and the session store. verify first gets the
 * request through the callback handler. It then asks the validator whether the Origin check passes
 * and the cookie is present, and only then validates the session token. A session that is found
 * gives a valid result carrying its principal.
 */
package oracle.dbtools.http.cookies.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.plugin.api.logging.Log;

/**
 *
 * A cookie session authenticator will validate an incoming request's session using a cookie. The
 * default cookie name is __ords_sid__ but could be any name.
 */
public abstract class CookieSessionAuthenticator extends SessionAuthenticatorBase {

    private final Log log;
    private final CookieSessionValidator validator;

    public static final String FORCE_AUTH = "_auth_";
    public static final String DEFAULT_COOKIE_NAME = "__ords_sid__";

    protected CookieSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies) {
        this(log, sessions, cookies, DEFAULT_COOKIE_NAME);
    }

    /**
     * The sessions are not kept here. Only the validator holds them, and subclasses reach the name
     * and cookies through the accessors below.
     */
    protected CookieSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies, String cookieName) {
        this.log = log;
        this.validator = new CookieSessionValidator(cookieName, cookies, sessions);
    }

    @Override
    public AuthenticationResult verify(CallbackHandler callbackHandler) {

        try {
            // Get the request to be able to check the session.
            
            HttpServletRequestCallback request = new HttpServletRequestCallback();
            callback(callbackHandler, new Callback[] { request });
            HttpServletRequest req = request.getRequest();
            
            // A null request, an Origin header that differs from the request's own origin, or a
            // missing cookie all give an unknown result.
            if (req == null || !validator.requiresValidation(req)) {
                return AuthenticationResult.unknown();
            }

            // Validate.
            
            Session session = validator.validateRequest(req);

            if (session != null) {
                return AuthenticationResult.valid(session.principal());
            }
        } catch (Throwable t) {
            log.warning(t);
        }

        return AuthenticationResult.unknown();
    }
    
    protected String cookieName() {
        return validator.cookieName();
    }
    
    protected HttpCookies cookies() { 
        return validator.cookies();
    }
}
