/*
 * Holds the log and route patterns supplied by injection and gives them to each
 * AuthorizationMappingsImpl builder it starts.
 */
package oracle.dbtools.http.auth;

import javax.inject.Inject;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Starts new {@link AuthorizationMappings}.
 */
@Provides
public class AuthorizationConstraints
{
    @Inject
    public AuthorizationConstraints(Log log, RoutePatterns routes)
    {
        this.log = log;
        this.routes = routes;
    }

    /**
     * A builder for new, empty mappings.
     */
    public AuthorizationMappings.Builder mappingsBuilder()
    {
        // Each call makes a separate builder, all sharing this object's log and route patterns.
        return new AuthorizationMappingsImpl.Builder(log, routes);
    }

    private final Log log;
    private final RoutePatterns routes;
}
