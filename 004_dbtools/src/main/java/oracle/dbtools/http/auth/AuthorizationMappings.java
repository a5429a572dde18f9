package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Maps request path patterns to the authorization constraints protecting them.
 */
public interface AuthorizationMappings
{
    /**
     * The constraint of the pattern that best matches the request, or null when none matches.
     */
    MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request);

    /**
     * Each constraint with the patterns it protects.
     */
    MultiMap<AuthorizationConstraint, RoutePattern> constraints();

    /**
     * The patterns with their constraints.
     */
    RoutePatternSet<AuthorizationConstraint> mappings();

    /**
     * Collects mappings. Constraints are told apart by name: one name can only stand for one
     * constraint.
     */
    interface Builder
    {
        /**
         * Adds every mapping of the existing mappings.
         */
        Builder add(AuthorizationMappings existing);

        /**
         * @throws IllegalArgumentException when a different constraint of the same name was added
         *         before
         */
        Builder add(RoutePattern pattern, AuthorizationConstraint constraint) throws IllegalArgumentException;

        /**
         * Adds a mapping for a literal or glob pattern given as text.
         */
        Builder add(String pattern, AuthorizationConstraint constraint);

        /**
         * Builds the mappings from every pattern added so far.
         */
        AuthorizationMappings build();
    }
}
