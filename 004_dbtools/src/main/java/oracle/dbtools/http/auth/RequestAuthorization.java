package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Decides whether the user of a request may access the resource. The constraints that apply to a
 * request are carried by the request; a request with none is public.
 */
public interface RequestAuthorization
{
    /**
     * A copy of the request also carrying the constraint; null adds nothing.
     */
    HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint);

    /**
     * The constraint mapped to the request path, or null when the path is not protected.
     */
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);

    /**
     * Checks the request's user against its constraints.
     *
     * @return the request, marked as authorized
     * @throws UnauthorizedException when a constraint is not satisfied
     */
    HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response) throws UnauthorizedException;

    /**
     * True when the request carries no constraints.
     */
    boolean isPublicResource(HttpServletRequest request);
}
