package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;

/**
 * Declares which kind of database connection ({@link ConnectionSchemaType}) the routes of a plugin
 * need. When the provider carries a {@code @BelongsTo} annotation its patterns are relative to the
 * versioned base path of that API.
 */
public interface HasConnectionSchemaTypePatterns
{
    /**
     * Route patterns, each paired with the connection schema type that requests on that route
     * need.
     */
    RoutePatternSet<ConnectionSchemaType> patterns();
}
