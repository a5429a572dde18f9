package oracle.dbtools.http.dispatch;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * Something that matched a request through a route pattern, for example a dispatch score.
 */
public interface HasRoutePattern
{
    /**
     * @return the route pattern that matched
     */
    RoutePattern pattern();
}
