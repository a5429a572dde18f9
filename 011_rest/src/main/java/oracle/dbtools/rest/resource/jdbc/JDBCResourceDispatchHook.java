/*
 * Before a matched request is serviced, this hook reads the privilege name recorded on the
 * request's dispatch score and, when a constraint is defined for that name, returns the request
 * wrapped with that authorization constraint. In every other case the request passes through
 * unchanged.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;

/**
 * A dispatch hook that looks up the privilege, and adds it to the constraints
 * for the request.
 */
@Provides
@Priority(Integer.MAX_VALUE - 7)
public class JDBCResourceDispatchHook extends DispatchHookBase implements DispatchHook {

	private final RequestAuthorization auth;

	private final JDBCPrivilegeConstraints privileges;

	@Inject
	JDBCResourceDispatchHook(RequestAuthorization auth, @Optional JDBCPrivilegeConstraints privileges) {
		this.auth = auth;
		this.privileges = privileges;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		// req is replaced only when a constraint is added, so every other branch returns the
		// incoming request.
		HttpServletRequest req = request;
		if (privileges != null) {
			DispatchScore score = score(req);
			// Only scores that carry common metadata can name a required privilege; any other
			// score type is passed over.
			if (score instanceof HasCommonMetaData) {
				CommonMetaData common = ((HasCommonMetaData) score).common();
				String requiredPrivilege = common.requiresPrivilege();
				if (!NullOrEmpty.nullOrEmpty(requiredPrivilege)) {
					// A null result means no constraint is known for that name, and the request
					// goes on without one.
					AuthorizationConstraint privilege = privileges.privilege(requiredPrivilege);
					if (privilege != null) {
						// The request returned by addConstraint, not the original, must be what
						// the servlet receives for the constraint to apply.
						req = auth.addConstraint(req, privilege);
					}
				}
			}
		}
		return req;
	}

}
