/*
 * Publishes privilege-based authorization for dispatched servlets in two ways. At construction it
 * walks every route of every annotated servlet and builds a mapping from each route pattern to the
 * constraint for its required privilege. Per request, it also resolves a constraint from the
 * dispatch score stored on the request.
 */
package oracle.dbtools.http.dispatch;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * Provides URI patterns mappings to privilege constraints
 * 
 * <p>
 * This mappings compares the path template metadata common attributes, merged
 * with the servlet common attributes, for privilege requirements with each path
 * template URI pattern. These mappings are created <i>without</i> HTTP method
 * constraints so they map all HTTP methods.
 * </p>
 * 
 *
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class PrivilegeMappingsProvider implements HasAuthorizationMappings {

	@Inject PrivilegeMappingsProvider(
		AuthorizationConstraints auth,
		DispatchableServlets servlets,
		PrivilegeConstraints privileges)
	{
		this.privileges=privileges;
		AuthorizationMappings.Builder mappings=auth.mappingsBuilder(); 
		for(DispatchMetaData servlet: servlets.annotatedServlets().keySet()){
			for(Map.Entry<RoutePattern,PathTemplateMetaData> route: servlet.routes().entrySet()){
				PathTemplateMetaData metadata=route.getValue();
				// Route-level common metadata is merged with the servlet's common metadata, and
				// the privilege is read from the merged result.
				CommonMetaData common=metadata.common().merge(servlet.common());
				String requiredPrivilege=common.requiresPrivilege();
				// Routes without a privilege add nothing, so they get no mapping entry from this
				// provider.
				if(!NullOrEmpty.nullOrEmpty(requiredPrivilege)){
					AuthorizationConstraint constraint=privileges.constraint(requiredPrivilege);
					mappings.add(route.getKey(), constraint);
				}
			}
		}
		this.mappings=mappings.build();
	}

	@Override
	public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
		// When the attribute is absent or the score lacks common metadata, the instanceof test
		// fails and the method returns null.
		DispatchScore score=(DispatchScore)request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
		if(score instanceof HasCommonMetaData){
			CommonMetaData common=((HasCommonMetaData)score).common();
			String requiredPrivilege=common.requiresPrivilege();
			if(!NullOrEmpty.nullOrEmpty(requiredPrivilege)){
				try {
					return privileges.constraint(requiredPrivilege);
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public AuthorizationMappings mappings() {
		return mappings;
	}

	private final AuthorizationMappings mappings;
	private final PrivilegeConstraints privileges;
}
