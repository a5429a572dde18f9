package oracle.dbtools.http.cookies.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.cookies.HttpCookie;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Allows us to reuse code that validates cookie sessions.
 */
class CookieSessionValidator {

    private final String cookieName;
    private final HttpCookies cookies;
    private final Sessions sessions;
    
    public CookieSessionValidator(String cookieName, HttpCookies cookies, Sessions sessions) {
        this.cookieName = cookieName;
        this.cookies = cookies;
        this.sessions = sessions;
    }
    
    String cookieName() {
        return cookieName;
    }
    
    HttpCookies cookies() {
        return cookies;
    }
    
    /**
     * Determines if the specified request requires a validation to be executed. This method will
     * use the cookie name to determine whether or not to validate a session token.
     * 
     * @param request the HTTP request being processed
     * 
     * @return true if the request requires a validation or false otherwise
     */
    boolean requiresValidation(HttpServletRequest request) {
        
        // The origin check comes first, so a cross-origin request is never validated even when it
        // has a cookie.
        boolean checkCookie = checkOrigin(request);
        
        if (checkCookie) {
            HttpCookie cookie = cookies.cookie(request, cookieName);
            if (cookie != null) {
                return true;
            }    
        }
        
        return false;
    }
    
    /**
     * Performs validation of the request by checking the request's session token on the cookie with
     * the specified name.
     * 
     * @param request the HTTP request being processed
     * 
     * @return the session for the request or null if one cannot be found
     * 
     * @throws BadRequestException if the request's cookies cannot be read
     */
    Session validateRequest(HttpServletRequest request) throws BadRequestException {

        // The origin is checked again because this can be called without requiresValidation.
        boolean checkCookie = checkOrigin(request);

        if (checkCookie) {

            // Return null if the cookie is not set.
            
            HttpCookie cookie = cookies.cookie(request, cookieName);
            if (cookie != null) {
                
                // Validate the user token referred to in the cookie.
                
                String accessToken = cookie.value();

                // The cookie value is only accepted as a first-party token.
                Session session = sessions.validate(SecurityToken.Kind.FIRST_PARTY, accessToken);
                if (session != null) {

                    // If we have a session we should check whether or not we can validate the CSRF
                    // token with this post request.
                    
                    if (!validateCSRFToken(session.csrfToken(), request)) {
                        // A valid session with a failing CSRF check is treated the same as no
                        // session.
                        return null;
                    }

                    return session;
                }
            }
        }

        return null;
    }

    private boolean checkOrigin(HttpServletRequest req) {
        
        // Cookies are only considered when the Origin header is absent or matches the request's
        // own origin.
        
        String origin = req.getHeader("Origin");
        String requestOrigin = requestOrigin(req);
        
        // A missing Origin header passes, and so does an exact string match. Any difference in
        // scheme, host or port rejects the cookie.
        if (origin != null && !requestOrigin.equals(origin)) {
            return false;
        }
                    
        return true;
    }

    private boolean isFormData(HttpServletRequest request) {
        ContentType requestContentType = requestContentType(request);
        return ContentTypes.FORM_DATA.matches(requestContentType);
    }
    
    private ContentType requestContentType(HttpServletRequest request) {
        return ContentType.contentType(request.getContentType());
    }
    
    private String requestOrigin(HttpServletRequest req) {
        String requestOrigin = UriRequest.uriRequest(req).getOrigin(); 
        return requestOrigin;
    }

    private boolean validateCSRFToken(String expectedCSRFToken, HttpServletRequest request) {
        // Only POST form submissions must carry a CSRF token; every other method or content type
        // passes.
        if (HttpMethod.POST.equals(request.getMethod()) && isFormData(request)) {
            return CrossSiteRequestForgery.validateCSRFToken(expectedCSRFToken, request);
        } else {
            return true;
        }
    }        
}
