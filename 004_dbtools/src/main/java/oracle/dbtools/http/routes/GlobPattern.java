package oracle.dbtools.http.routes;

/**
 * A route pattern ending in a glob ({@code *}), matching every path below a prefix.
 */
public interface GlobPattern extends RoutePattern
{
}
