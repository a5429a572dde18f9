package oracle.dbtools.http.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks that a request made with a session cookie comes from the application's own pages: such
 * pages send the session's CSRF token back, in the {@value #CSRF_TOKEN_PARAMETER} form field or
 * the {@value #CSRF_TOKEN_HEADER} header.
 */
public final class CrossSiteRequestForgery
{
    /**
     * Only static checks; no instances.
     */
    private CrossSiteRequestForgery()
    {
    }

    /**
     * True when the request carries the expected token; a session without a token accepts no
     * request.
     */
    public static boolean validateCSRFToken(String expectedToken, HttpServletRequest request)
    {
        // Without this check, a session holding an empty token would accept a request that sends
        // an empty header or field.
        if (expectedToken == null || expectedToken.isEmpty())
        {
            return false;
        }
        // The header wins: when it is present the form field is never read, even if the header
        // holds the wrong token.
        String token = request.getHeader(CSRF_TOKEN_HEADER);
        if (token == null)
        {
            token = request.getParameter(CSRF_TOKEN_PARAMETER);
        }
        if (token == null)
        {
            return false;
        }
        // A comparison taking the same time for every mismatch gives nothing away.
        return MessageDigest.isEqual(expectedToken.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The header carrying the token.
     */
    public static final String CSRF_TOKEN_HEADER = "X-CSRF-Token";

    /**
     * The form field carrying the token.
     */
    public static final String CSRF_TOKEN_PARAMETER = "csrf_token";
}
