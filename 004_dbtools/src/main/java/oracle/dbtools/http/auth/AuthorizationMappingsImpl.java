/*
 * Immutable lookup from URL route patterns to authorization constraints, assembled through the
 * nested Builder. The builder fills two views from the same entries: a route pattern set that
 * picks the constraint for a request, and a multimap from each constraint to every pattern it
 * guards, used for listing. Constraints are keyed by name, and one name may cover many patterns
 * only if every constraint given for it is equal. A request that matches no pattern gets null.
 */
package oracle.dbtools.http.auth;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.NamedPattern;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Provides access to the mappings used to map URL patterns to their associated authorization constraints
 */
class AuthorizationMappingsImpl implements AuthorizationMappings {

    /**
     * Reverse view of mappings: each constraint together with all patterns registered for it.
     */
    private final ImmutableMultiMap<AuthorizationConstraint, RoutePattern> constraints;
    private final transient Log log;
    private final RoutePatternSet<AuthorizationConstraint> mappings;

    private AuthorizationMappingsImpl(
	    Log log,
	    RoutePatternSet<AuthorizationConstraint> mappings,
	    ImmutableMultiMap<AuthorizationConstraint, RoutePattern> constraints) {
	this.log = log;
	this.mappings = mappings;
	this.constraints = constraints;
    }

    @Override
    public MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request) {

	final String pathInfo = request.getPathInfo();
	// choose selects among the patterns that match the request; pathInfo above is read only for
	// the log message when nothing matches.
	MatchedTarget<AuthorizationConstraint> constraint = mappings.choose(request);
	if (constraint != null) {
	    if (log.isLoggable(Level.FINE)) {
		log.fine("using constraint: " + constraint);
	    }	
	    return constraint;
	}
	if (log.isLoggable(Level.FINEST)) {
	    log.finest(pathInfo + " does not match any of: " + mappings);
	}
	return null;
    }

    @Override
    public MultiMap<AuthorizationConstraint, RoutePattern> constraints() {
	return constraints;
    }
    
    @Override
    public RoutePatternSet<AuthorizationConstraint> mappings() {
	return mappings;
    }

    @Override
    public String toString() {
	final StringBuilder builder = new StringBuilder();
	builder.append("AuthorizationMappingsImpl [mappings=");
	builder.append(mappings);
	builder.append("]");
	return builder.toString();
    }

    static class Builder implements AuthorizationMappings.Builder {

	private final ImmutableMultiMap.Builder<AuthorizationConstraint, RoutePattern> constraints;
	/**
	 * Holds the first constraint registered under each name, so later additions can be checked
	 * against it.
	 */
	private final ImmutableMap.Builder<String, AuthorizationConstraint> constraintsByName;
	private final Log log;
	private final RoutePatternSet.Builder<AuthorizationConstraint> mappings;
	private final RoutePatterns routes;
	

	public Builder(Log log, RoutePatterns routes) {
	    this.log = log;
	    this.routes = routes;
	    this.mappings = routes.patternSet(AuthorizationConstraint.class);
	    this.constraintsByName = Immutables.maps().builder();
	    this.constraints = Immutables.multiMaps().builder();
	}

	@Override
	public AuthorizationMappingsImpl.Builder add(AuthorizationMappings existing) {
	    // Replays each entry through add(RoutePattern, AuthorizationConstraint), so the other
	    // mappings' constraints pass the same name check as direct additions.
	    final Collection<Map.Entry<RoutePattern, AuthorizationConstraint>> mappings = existing.mappings().entrySet();
	    for (final Map.Entry<RoutePattern, AuthorizationConstraint> mapping : mappings) {
		add(mapping.getKey(), mapping.getValue());
	    }
	    return this;
	}
	
	@Override
	public AuthorizationMappingsImpl.Builder add(final RoutePattern pattern, AuthorizationConstraint constraint)
	throws IllegalArgumentException {

	    final String name = constraint.name();
	    AuthorizationConstraint existing = constraintsByName.get(name);
	    if (existing == null) {
		constraintsByName.add(name, constraint);
		mappings.add(pattern, constraint);
		constraints.add(constraint, pattern);
	    } else if (!existing.equals(constraint)) {
		throw new DuplicateAuthorizationConstraintException(existing, constraint);
	    } else {
		mappings.add(pattern, existing);
		constraints.add(existing, pattern);
	    }
	    return this;
	}

	@Override
	public AuthorizationMappingsImpl.Builder add(String pattern, AuthorizationConstraint constraint) {
	    // The string is parsed by RoutePatterns first, and a NamedPattern result is refused before
	    // anything is recorded.
	    RoutePattern route = routes.routePattern(pattern);
	    if (route instanceof NamedPattern) {
		throw new IllegalArgumentException("Pattern must be a literal pattern or a GlobPattern only");
	    }
	    return add(route, constraint);
	}

	@Override
	public AuthorizationMappings build() {
	    // Both views come from the same sequence of additions, so every pattern in mappings also
	    // appears under its constraint in constraints.
	    return new AuthorizationMappingsImpl(log, mappings.build(), constraints.build());
	}
    }

}
