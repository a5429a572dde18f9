package oracle.dbtools.http.auth;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * An authorization constraint that knows the route pattern it protects, so that it can be cached
 * under that pattern and found again for later requests matching it.
 */
public interface CacheableAuthorizationConstraint extends AuthorizationConstraint
{
    /**
     * @return the pattern of the request paths this constraint protects
     */
    RoutePattern pattern();
}
