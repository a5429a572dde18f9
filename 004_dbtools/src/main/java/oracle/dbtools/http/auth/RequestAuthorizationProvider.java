/*
 * Authorizes requests in two steps that share state only through request attributes. addConstraint
 * appends a constraint to an immutable list stored under AUTHORIZATION_CONSTRAINTS_ATTR and clears
 * the authorized flag. authorize then checks the principal against the injected global
 * constraints, followed by that list. On success it sets the flag under AUTHORIZED_FLAG_ATTR so
 * repeated calls return at once. A request with no recorded constraints counts as public and
 * passes without any check, the global constraints included. Every change builds a new request
 * through HttpRequests.modify, and callers must carry that request forward.
 */
package oracle.dbtools.http.auth;

import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.NotAuthorizedException;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Authorize requests by mapping them to the roles required via a resource map
 */
@Provides
public class RequestAuthorizationProvider implements RequestAuthorization {

	/**
	 * Applied to every request that is not public, ahead of the constraints recorded on it.
	 */
	private final Iterable<AuthorizationConstraint> constraints;
	private final Log log;
	private final Iterable<HasAuthorizationMappings> mappers;
	private final HttpRequests requests;

	@Inject
	RequestAuthorizationProvider(
			Log log, 
			HttpRequests requests, 
			Iterable<HasAuthorizationMappings> mappers,
			Iterable<AuthorizationConstraint> constraints
			) {

		this.log = log;
		this.requests = requests;
		this.mappers = mappers;
		this.constraints = constraints;
	}

	@Override
	public HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint) {

		// There is nothing to record for a missing constraint or the default marker, so the
		// request is returned as is.
		if (constraint == null || constraint == HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS) {
			return request;
		}
		final HttpServletRequestBuilder modified = requests.modify(request);
		ImmutableList<AuthorizationConstraint> constraints = constraints(request);
		// The attribute is absent until the first constraint is added, so the list starts empty.
		if (constraints == null) {
			constraints = Immutables.lists().empty();
		}	
		// Builds a new list instead of changing the stored one; for example, adding A then B
		// leaves [A, B].
		modified.addAttribute(AUTHORIZATION_CONSTRAINTS_ATTR, constraints.modify().add(constraint).build());
		// A newly added constraint voids any earlier success, so authorize must check again.
		modified.removeAttribute(AUTHORIZED_FLAG_ATTR);
		return modified.build();
	}

	@Override
	public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
		AuthorizationConstraint constraint = null;
		// Mappers are asked in iteration order; the first non-null answer wins, and null means
		// none matched.
		for (final HasAuthorizationMappings mapper : mappers) {
			constraint = mapper.authorizationConstraint(request);
			if (constraint != null) {
				break;
			}
		}
		return constraint;
	}

	@Override
	public HttpServletRequest authorize(
			HttpServletRequest request,
			HttpServletResponse response) {

		if (authorized(request)) {
			return request;
		}
		// Set only when a constraint fails, so the catch block can attach that constraint's
		// challenges.
		AuthenticationChallenge challenges[] = null;
		Iterable<AuthorizationConstraint> constraints = constraints(request);
		// Null or empty means no constraint was recorded: the request passes unchanged, without
		// the global checks and without the authorized flag.
		if (isPublicResource(constraints)) {
			return unprotected(request, response);
		}
		try {
			final AuthorizationConstraint failedConstraint = authorized(constraints, request);
			if (null != failedConstraint) {
				
				final Principal principal = request.getUserPrincipal();
				
				if (principal == null) {
					log.fine("No user authenticated, public access to: " + failedConstraint.name() + " is not permitted");
				} else {
					log.fine(principal.getName() + " is not authorized to access: " + failedConstraint.name());
					log.fine(principal.getName() + " does not have any of the required roles: " + failedConstraint);
				}
				challenges = failedConstraint.challenges();
				// Caught just below and rethrown as UnauthorizedException carrying the failed
				// constraint's challenges.
				throw new NotAuthorizedException(failedConstraint.name());
			} 
			// A null principal can reach here, because it passes when every constraint allows
			// anonymous access.
			final Principal user = request.getUserPrincipal();
			log.fine((user == null ? "Anonymous user" : user.getName()) + " is authorized to access: " + constraints);
			// Later authorize calls on the returned request skip the checks until addConstraint
			// clears the flag.
			return markAuthorized(request);
		} catch (final NotAuthorizedException e) {
			throw new UnauthorizedException(e, challenges);
		}

	}

	@Override
	public boolean isPublicResource(HttpServletRequest request) {
		final Iterable<AuthorizationConstraint> constraints = constraints(request);
		return isPublicResource(constraints);
	}

	private boolean authorized(HttpServletRequest request) {
		final Boolean authorized = (Boolean) request.getAttribute(AUTHORIZED_FLAG_ATTR);
		// Only Boolean.TRUE is ever stored under this key, so an identity comparison is enough; a
		// missing attribute yields false.
		return (Boolean.TRUE == authorized);
	}

	private AuthorizationConstraint authorized(
			Iterable<AuthorizationConstraint> requestConstraints, 
			HttpServletRequest request) {

		final RoleBasedPrincipal principal = HttpServletRequestPrincipal.principal(request);
		// Global constraints come first, so when both kinds would fail, the global one is
		// reported.
		for (final AuthorizationConstraint constraint: constraints) {
			if (!constraint.authorized(principal)) {
				return constraint;
			}
		}
		for (final AuthorizationConstraint constraint: requestConstraints) {
				if (!constraint.authorized(principal)) {
					return constraint;
			}
		}
		return null;
	}

	private ImmutableList<AuthorizationConstraint> constraints(HttpServletRequest request) {
		final ImmutableList<AuthorizationConstraint> constraints = (ImmutableList<AuthorizationConstraint>) request
				.getAttribute(AUTHORIZATION_CONSTRAINTS_ATTR);
		return constraints;
	}

	private boolean isPublicResource(final Iterable<AuthorizationConstraint> constraints) {
		return NullOrEmpty.nullOrEmpty(constraints);
	}

	private HttpServletRequest markAuthorized(HttpServletRequest request) {
		return requests.modify(request).addAttribute(AUTHORIZED_FLAG_ATTR, Boolean.TRUE).build();
	}

	private HttpServletRequest unprotected(HttpServletRequest request, HttpServletResponse response) {
		return request;
	
	}

	private static final String AUTHORIZATION_CONSTRAINTS_ATTR = AuthorizationConstraint.class.getName();

	/**
	 * Two distinct class names keep the list attribute and the flag attribute under separate keys.
	 */
	private static final String AUTHORIZED_FLAG_ATTR = RequestAuthorizationProvider.class.getName();

}
