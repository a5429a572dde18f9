/*
 * Source of URL-to-constraint mappings; RequestAuthorizationProvider asks each source in turn and
 * uses the first non-null constraint.
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Provides access to authorization mappings
 */
public interface HasAuthorizationMappings {
    
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
   
    public AuthorizationMappings mappings();
    
}
