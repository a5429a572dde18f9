package oracle.dbtools.rest.resource.privileges.cache;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Presents the authorization mappings in the target JDBC privilege mappings.
 */
@Provides
public class CachedPrivilegeMappings  implements HasAuthorizationMappings {
  
  /** A cache of privileges may have been created for a metadata database */
  private final PrivilegeCache cache;
  
  /** 
   * An empty {@link AuthorizationMappings} instance, created if there is no schema to cache.
   * For example, when we have no metadata database.
   */
  private AuthorizationMappings empty;
  
  /** An optional JDBCPrivilegeMappings target */
  private final JDBCPrivilegeMappings target;

  /**
   * Creates a {@link CachedPrivilegeMappings}, initialising the cache and JDBCPrivilegeMappings
   * target if a schema is specified. 
   * @param schema Schema to cache.
   * @param schemas All schemas.
   * @param target Mappings.
   * @param constraints Initial constraints. 
   */
  @Inject
  CachedPrivilegeMappings(@Optional URLMappingTargetIdentifier schema, SchemaCaches schemas, 
                          @Optional JDBCPrivilegeMappings target, AuthorizationConstraints constraints) {
    // With no schema there is nothing to cache, so the cache and target stay null and a prebuilt
    // empty mapping set answers mappings().
    if (schema == null) {
      this.cache = null;
      this.target = null;
      empty = constraints.mappingsBuilder().build();
    } else {
      // The target is kept only when a schema exists; it may still be null here because it is
      // optional, and mappings() then returns null since empty is also null.
      this.cache = schemas.schemaCache(schema).privileges();
      this.target = target;
      empty = null;
    }
  }
  
  @Override
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    // A null cache means no schema, and a null target means no mappings to consult, so no
    // constraint applies to any request.
    if (cache == null || target == null) {
      return null;
    } else {
      return cache.authorizationConstraint(target, request);
    }
  }

  /**
   * Only the target decides the result: with no target this returns the empty instance, which is
   * null whenever a schema was given.
   */
  public AuthorizationMappings mappings() {
    if (target == null) {
      return empty;
    } else {
      return target.mappings();
    }
  }


}
