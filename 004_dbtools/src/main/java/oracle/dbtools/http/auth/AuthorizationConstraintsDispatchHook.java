/*
 * Dispatch hook that, before a request reaches its servlet, decides which authorization constraint
 * applies and records it on the request through RequestAuthorization. A servlet implementing
 * HasDynamicAuthorization is asked first. A null answer or the USE_DEFAULT_CONSTRAINTS marker
 * falls back to the configured mappings. The request returned by before carries the constraint, so
 * later hooks must use it rather than the original.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Retrieve authorization constraints from a servlet/target and add them to the request
 * 
 * The constraints are then available to any {@link DispatchHook}s or other code in the chain 
 */
@Provides
@Priority(Integer.MAX_VALUE - 7)
public class AuthorizationConstraintsDispatchHook extends DispatchHookBase implements DispatchHook {

    private final RequestAuthorization auth;

    @Inject
    AuthorizationConstraintsDispatchHook(RequestAuthorization auth) {
	this.auth = auth;
    }

    @Override
    public HttpServletRequest before(
	    Servlet servlet,
	    HttpServletRequest request,
	    HttpServletResponse response)
	    throws ServletResponseException, IOException {

	final AuthorizationConstraint constraint = getConstraint(servlet, request);
	return auth.addConstraint(request, constraint);
    }

    private AuthorizationConstraint getConstraint(Servlet servlet,
	    HttpServletRequest request) {
	AuthorizationConstraint constraint = null;
	if (servlet instanceof HasDynamicAuthorization) {
	    try {
		constraint = ((HasDynamicAuthorization) servlet).getConstraint(request);
	    } catch (ServletException | IOException e) {
		// adapt turns the checked exception into one this method can throw without declaring it.
		throw adapt(e);
	    }
	}
	if (constraint == null || HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS == constraint) {
	    // Can still be null when no mapping matches; addConstraint then returns the request
	    // unchanged.
	    constraint = auth.authorizationConstraint(request);
	}
	return constraint;
    }

}
