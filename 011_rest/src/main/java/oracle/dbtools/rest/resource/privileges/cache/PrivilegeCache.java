package oracle.dbtools.rest.resource.privileges.cache;

import com.google.common.cache.Cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.CacheableAuthorizationConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Caches privilege mappings. 
 */
public class PrivilegeCache {
  
  /**
   * Keyed by route pattern so one stored constraint serves every request path that the pattern
   * matches.
   */
  private final Cache<RoutePattern, AuthorizationConstraint> privileges;

  /**
   * Creates a PrivilegeCache.
   * @param cache Cache
   */
  public PrivilegeCache(Cache<RoutePattern, AuthorizationConstraint> cache) {
    this.privileges = cache;
  }

  /**
   * Returns the privilege mappings for the path defined in a request, using a supplied input 
   * source. 
   * @param target Mappings input source.
   * @param request Request
   * @return Authorization constraint
   */
  public AuthorizationConstraint authorizationConstraint(final HasAuthorizationMappings target, 
                                                         final ServletRequest request) {
    HttpServletRequest req = (HttpServletRequest)request;
    Map<RoutePattern, AuthorizationConstraint> cached = privileges.asMap();
    AuthorizationConstraint chosen = choose(cached, req);
    // On a cache miss the target is queried; only constraints carrying their own pattern can be
    // stored, others are returned uncached every time.
    if (chosen == null) {
      chosen = target.authorizationConstraint(req);
      if (chosen != null && chosen instanceof CacheableAuthorizationConstraint) {
        final CacheableAuthorizationConstraint cacheable = (CacheableAuthorizationConstraint)chosen;
        RoutePattern pattern = cacheable.pattern();
        try {
          // get with a loader stores the value only if the pattern is absent, so a concurrent
          // insert for the same pattern keeps the first value.
          privileges.get(pattern, new Callable<AuthorizationConstraint>() {                      
            public AuthorizationConstraint call() throws Exception {
                return (AuthorizationConstraint)cacheable;
              }
            });
        } catch (ExecutionException e) {
          // should not happen
          Throwable cause = e.getCause();
          // Runtime failures are rethrown unwrapped so callers see the original exception type.
          if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
          } else {
            throw new InternalServerException(e, new Reason[0]);
          }
        }
      }
    }
    return chosen;
  }

  /**
   * Chooses the privilege mappings for the request path by finding the pattern for the path 
   * with the lowest "order" value. 
   * @param cached             Cache
   * @param req                Request
   * @return The first matching authorization constraint, or null if none matches
   */
  public AuthorizationConstraint choose(Map<RoutePattern, AuthorizationConstraint> cached, HttpServletRequest req) {
    /* This needs to be keyed by the pattern order */
    Map<RoutePattern, AuthorizationConstraint> ordered = new TreeMap<RoutePattern, AuthorizationConstraint>(cached);
    // A TreeMap copy sorts by RoutePattern's natural ordering, so the first match is the
    // lowest-ordered pattern regardless of the cache's iteration order.
    AuthorizationConstraint chosen = null;
    for (Map.Entry<RoutePattern, AuthorizationConstraint> entry : ordered.entrySet() ) {
      RoutePattern pattern = entry.getKey();
      RoutePatternMatch match = pattern.matches(req);
      if (match != null) {
        chosen = entry.getValue();
        break;
      }
    }
    return chosen;
  }
  


}
