package oracle.dbtools.http.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The result of a request path matching a route pattern: the values of the pattern's parameters,
 * followed by the query parameters of the request.
 */
public interface RoutePatternMatch
{
    /**
     * The parameters with their values decoded.
     */
    MultiMap<String, String> parameters();

    /**
     * The parameters, with the values taken from the path percent decoded or left as they are.
     */
    MultiMap<String, String> parameters(boolean decode);
}
