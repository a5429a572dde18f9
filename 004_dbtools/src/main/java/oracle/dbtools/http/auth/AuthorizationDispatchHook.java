/*
 * Dispatch hook that checks the request against the authorization constraints already recorded on
 * it, handing the whole decision to RequestAuthorization.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validate that the request is authorized
 */
@Provides
@Priority(Integer.MAX_VALUE - 8)
public class AuthorizationDispatchHook extends DispatchHookBase implements DispatchHook {

    private final RequestAuthorization auth;

    @Inject
    AuthorizationDispatchHook(RequestAuthorization auth) {
	this.auth = auth;
    }

    @Override
    public HttpServletRequest before(
	    Servlet servlet,
	    HttpServletRequest request,
	    HttpServletResponse response)
	    throws ServletResponseException, IOException {

	// With RequestAuthorizationProvider this returns the request marked as authorized, or returns
	// it as is when nothing is recorded, and throws UnauthorizedException when a constraint fails.
	return auth.authorize(request, response);
    }


}
