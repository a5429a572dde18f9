package oracle.dbtools.rest.resource.privileges.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.CacheablePrivilegeConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Provides an {@link AuthorizationMappings} from a JDBC connection, loaded from
 * the user-defined RESTful privileges stored in ORDS metadata.
 */
@Provides( JDBCPrivilegeMappings.class)
public class JDBCPrivilegeMappings implements HasAuthorizationMappings {
  
	/** Initial authorization constraints */
  private final AuthorizationConstraints auth;
  
  /** Activated metadata database connection.  */
  private final Connection conn;
  
  /** RoutePatterns Utilities */
  private final RoutePatterns patterns;

  /**
   * Creates a JDBCPrivilegeMappings loaded from an optional activated jdbc connection if 
   * one exists.
   * @param conn Activated metadata database connection.
   * @param auth Initial constraints to be used as authorization mappings builder.
   * @param patterns RoutePatterns utilities
   */
  @Inject
	JDBCPrivilegeMappings(@Optional @Named("ords") Connection conn, AuthorizationConstraints auth,
	      RoutePatterns patterns) {
    // conn may be null when no metadata connection is activated; every method checks it before
    // querying.
    this.conn = conn;
    this.auth = auth;
    this.patterns = patterns;
	}
	
  @Override
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    if (conn != null) {
      AuthorizationMappings mappings = mappings(conn, request);
      // Only the target of the best match is returned, so the pattern it was matched by travels
      // inside the CacheablePrivilegeConstraint for caching.
      return cacheable(mappings.authorizationConstraint(request));
    } else {
      return null;
    }
	}

	public AuthorizationMappings mappings() {
    if (conn == null) {
      // Without a connection an empty mapping set is returned rather than null.
      return auth.mappingsBuilder().build();
    } else {
      return mappings(conn);
    }
	}

  /**
   * Returns the authorization constraint in the matched target if there is one, null otherwise.
   * @param authorizationConstraint Matched target
   * @return The authorization constraint in the matched target if there is one, null otherwise.
   */
  private AuthorizationConstraint cacheable(MatchedTarget<AuthorizationConstraint> authorizationConstraint) {
    if (authorizationConstraint == null) {
      return null;
    } else {
      return authorizationConstraint.target();
    }
  }

  /**
   * Query to obtain the privileges with cursors over their roles and patterns.
   */
  private static final String PRIVILEGE_MAPPINGS_QUERY = 
      "select p.name,\n"+
      "p.label,\n"+
      "p.description,\n"+  
      "cursor(select r.name from user_ords_privilege_roles pr,\n"+
      "                          user_ords_roles r\n"+
      "                     where pr.privilege_id = p.id\n"+
      "                           and pr.role_id = r.id) roles,\n"+
      "cursor(select pm.pattern from user_ords_privilege_mappings pm\n"+
      "                     where pm.privilege_id = p.id) patterns\n"+
      "from user_ords_privileges p\n"+
      "order by p.name";
  
  /**
   * Returns the ORDS user-defined privilege mappings in the metadata database for the 
   * activated schema. 
   * @param conn Activated connection.
   * @return ORDS metadata privilege mappings.
   */
  private AuthorizationMappings mappings(Connection conn) {
    AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_QUERY);
      rs = ps.executeQuery();
      while (rs.next()) {
        // Get privilege details
        String name = rs.getString("name");
        String label = rs.getString("label");
        String description = rs.getString("description");
  
        // Get roles and patterns for this privilege
        List<String> roles = new ArrayList<String>();
        ResultSet rolesCursor = null;
        try {
          // Each row carries its own nested cursors, which are closed per row so open cursors do
          // not pile up across many privileges.
          rolesCursor = (ResultSet)rs.getObject("roles");
          while (rolesCursor.next()) {
            String roleName = rolesCursor.getString("name");
            roles.add(roleName);
          }
        } finally {
          Closeables.close(rolesCursor);
        }
        List<String> patterns = new ArrayList<String>();
        ResultSet patternsCursor = null;
        try {
          patternsCursor = (ResultSet)rs.getObject("patterns");
          while (patternsCursor.next()) {
            String pattern = patternsCursor.getString("pattern");
            patterns.add(pattern);
          }
        } finally {
          Closeables.close(patternsCursor);
        }    
        AuthorizationConstraint constraint = null;
        PrivilegeConstraint constraint1;
        // A label and description are both required for an end-user constraint; if either is null
        // or empty a plain privilege constraint is built instead.
        if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
          constraint1 = new PrivilegeConstraintImpl(name, roles,new AuthenticationChallenge[0]);
        } else {
          constraint1 = new EndUserAuthorizationConstraintImpl(name, roles, 
            Translatables.notTranslatable(label),
            Translatables.notTranslatable(description), new AuthenticationChallenge[0]);
        }
        // One constraint instance is shared by every pattern of the privilege; a privilege with no
        // patterns adds nothing.
        for (String pattern:patterns) {
          mappings.add(pattern, constraint1);
        }
      }
    } catch (SQLException e) {
      // SQL failures are converted to a servlet response exception instead of being propagated as
      // SQLException.
      throw JDBCServletResponseExceptions.handle(e);
    } finally {
      // Closed in finally so the statement and result set are released even when a row fails.
      Closeables.close(rs,ps);
    }
    return mappings.build();
  }

  /**
   * Query for the privileges whose patterns prefix the request path. 
   */
  private static final String PRIVILEGES_FOR_PATH = 
    "select\n"+
    "p.name,\n"+
    "p.label,\n"+
    "p.description,\n"+
    "pm.pattern,\n"+
    "cursor(select r.name from user_ords_privilege_roles pr,\n"+
    "                          user_ords_roles r\n"+
    "                     where pr.privilege_id = p.id\n"+
    "                           and pr.role_id = r.id) roles\n"+
    "from user_ords_privileges p,\n"+
    "     user_ords_privilege_mappings pm\n"+
    "where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id\n"+
    "order by pm.pattern desc\n";

  /**
   * Returns the user-defined ORDS privilege mappings for the request path. 
   * @param conn Activated connection
   * @param request Request.
   * @return User-defined authorization constraint for the uri, if defined
   */
  private AuthorizationMappings mappings(Connection conn, HttpServletRequest request) {
    // Matching uses the path info only, so the pattern text stored in metadata must be relative to
    // the same base.
    UriRequest uri = UriRequest.uriRequest(request);
    String path = uri.getPathInfo();
    AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try { 
      ps = conn.prepareStatement(PRIVILEGES_FOR_PATH);
      ps.setString(1, path);
      rs = ps.executeQuery();

      // Get privilege details
      while (rs.next()) {
        String name = rs.getString("name");
        String label = rs.getString("label");
        String description = rs.getString("description");
        // The same RoutePattern becomes both the mapping key and the cache key, so a cached
        // constraint is found again by pattern equality.
        RoutePattern pattern = patterns.routePattern(rs.getString("pattern"));

        // Get roles for this privilege
        List<String> roles = new ArrayList<String>();
        ResultSet rolesCursor = null;
        try {
          rolesCursor = (ResultSet)rs.getObject("roles");
          while (rolesCursor.next()) {
            String roleName = rolesCursor.getString("name");
            roles.add(roleName);
          }
        } finally {
          Closeables.close(rolesCursor);
        }
        
        AuthorizationConstraint constraint = null;
        CacheablePrivilegeConstraint constraint1;
        // Same rule as the full load: missing label or description means a plain privilege
        // constraint.
        if (NullOrEmpty.nullOrEmpty(label) || NullOrEmpty.nullOrEmpty(description)) {
          constraint1 = new CacheablePrivilegeConstraint(pattern, new PrivilegeConstraintImpl(name, roles,new AuthenticationChallenge[0]));
        } else {
          constraint1 = new CacheablePrivilegeConstraint(pattern, new EndUserAuthorizationConstraintImpl(name, roles, 
            Translatables.notTranslatable(label),
            Translatables.notTranslatable(description), new AuthenticationChallenge[0]));
        }
        // Rows arrive in descending pattern text order, but which match wins is decided by the
        // built mappings, not by insertion here.
        mappings.add(pattern, constraint1);
      }
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    } finally {
      Closeables.close(rs,ps);
    }
    return mappings.build();
  }

}
