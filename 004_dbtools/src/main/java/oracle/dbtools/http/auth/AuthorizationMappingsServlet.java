/*
 * HTTP servlet that lists, as JSON, the authorization mappings contributed by every
 * HasAuthorizationMappings service. The constructor merges all contributors into one
 * AuthorizationMappings snapshot, so a GET reflects the services that were present at
 * construction. Each GET writes an object whose items array holds one entry per constraint, with
 * its name, roles and guarded patterns.
 */
package oracle.dbtools.http.auth;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.ServiceLocator;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Returns the configured role mappings
 */
@Provides
public class AuthorizationMappingsServlet extends HttpServlet {
	private static final long serialVersionUID = -5474187245706989767L;

	private final JSONStreams json;
	private final JSONObjects jsonObjects;
    private final AuthorizationMappings mappings;

    @Inject
    AuthorizationMappingsServlet(
	    JSONStreams json,
	    JSONObjects jsonObjects,
	    AuthorizationConstraints auth,
	    ServiceLocator services) {
	
	this.json = json;
	this.jsonObjects = jsonObjects;
	final AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
	// The mappings of each acquired contributor are added to one builder in turn, and the merged
	// result is built once and kept for all requests.
	final Iterable<HasAuthorizationMappings> allMappings = 
	        services.acquireAll(HasAuthorizationMappings.class, DependencyConstraints.NO_CONSTRAINTS, true);
	
	for (final HasAuthorizationMappings hasMappings: allMappings) {
	    mappings.add(hasMappings.mappings());
	}
	this.mappings = mappings.build();
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

	// Set before getWriter so the writer is created with the JSON content type in effect.
	response.setContentType(ContentTypes.JSON.mediaType());
	JSONWriter json = null;
	try {
	    json = this.json.jsonWriter(response.getWriter());
		json.startObject();
		json.propertyName("items");
		    json.startArray();
			// Grouped by constraint, so each item lists every pattern that constraint guards;
			// values(constraint) supplies those patterns.
			final MultiMap<AuthorizationConstraint, RoutePattern> constraints = mappings.constraints();
			for (final AuthorizationConstraint constraint: constraints.keySet()) {
				final AuthorizationMapping item = item(UriRequest.uriRequest(request), constraint, constraints.values(constraint)); 
				jsonObjects.write(json, item);
			}
		    json.endArray();
		json.endObject();
	} finally {
	    // Runs even when writing fails; json is still null here if jsonWriter threw.
	    Closeables.close(json);
	}
    }
    
    private AuthorizationMapping item(UriRequest uri, AuthorizationConstraint constraint, Iterable<RoutePattern> values) {
		// Every mapped constraint must be a PrivilegeConstraint, since name and roles are read
		// from it; any other kind fails this cast with ClassCastException.
		return new AuthorizationMapping((PrivilegeConstraint)constraint, values);
	}

	/**
	 * Read-only view of one constraint and its patterns, passed to jsonObjects.write as a single
	 * item.
	 */
	private static class AuthorizationMapping implements ImmutableBean {

		private final PrivilegeConstraint privilege;
		private final Iterable<RoutePattern> patterns;

		AuthorizationMapping(PrivilegeConstraint privilege, Iterable<RoutePattern> patterns) {
			this.privilege = privilege;
			this.patterns = patterns;
		}

		public String name() {
			return privilege.name();
		}
		
		public Iterable<String> roles() {
			return privilege.roles();
		}
		
		public Iterable<String> patterns() {
			// Each pattern is reported in its toString form.
			return Iterables.transform(patterns, new Transform<RoutePattern, String>() {

				@Override
				public String apply(RoutePattern x) {
					return x.toString();
				}
				
			});
		}
		
	}

    
}
