package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A servlet that decides per request which authorization constraint applies to it.
 */
public interface HasDynamicAuthorization
{
    /**
     * Returned by {@link #getConstraint(HttpServletRequest)} to ask for the constraint mapped to
     * the request path instead.
     */
    AuthorizationConstraint USE_DEFAULT_CONSTRAINTS = new AuthorizationConstraint()
    {
        // Allows every principal and offers no challenges, so this constant grants access to
        // anyone if it is ever applied as a real constraint.
        @Override
        public boolean authorized(Principal principal)
        {
            return true;
        }

        @Override
        public AuthenticationChallenge[] challenges()
        {
            // An empty array, not null, so callers can iterate without a check.
            return new AuthenticationChallenge[0];
        }

        @Override
        public String name()
        {
            // Also serves as toString, so logs show the marker by name.
            return "USE_DEFAULT_CONSTRAINTS";
        }

        @Override
        public String toString()
        {
            return name();
        }
    };

    /**
     * The constraint of the request, null when the request needs none, or
     * {@link #USE_DEFAULT_CONSTRAINTS}.
     */
    AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException;
}
