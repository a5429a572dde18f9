/*
 * Builds, once at construction, one RoutePatternSet that maps request paths to
 * ConnectionSchemaType values gathered from every HasConnectionSchemaTypePatterns provider.
 * Providers without a non-empty BelongsTo value contribute their patterns unchanged. Patterns from
 * a provider that belongs to an API are expanded by resolve into one copy per API version plus the
 * latest and stable aliases, each under the API base path, and are dropped when the API is not
 * enabled. The connectionSchemaType overloads then choose among these patterns for a servlet
 * request or a bare path, returning null when nothing matches.
 */
package oracle.dbtools.url.mapping.db;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Maps request routes to the {@link ConnectionSchemaType} that should be
 * provided for them, based on {@link RoutePattern}s declared by
 * {@link HasConnectionSchemaTypePatterns} providers.
 */
@Provides
public class ConnectionSchemaTypePatterns {

    private final APIDescriptions apiDescriptions;

    /**
     * Filled once in the constructor and only read afterwards; every lookup goes through it.
     */
    private final RoutePatternSet<ConnectionSchemaType> patterns;

    /**
     * Source of pattern set builders, used both for the combined set and for each per-API set
     * built by resolve.
     */
    private final RoutePatterns routes;

    @Inject
    public ConnectionSchemaTypePatterns(Log log, RoutePatterns routes, APIDescriptions apiDescriptions, Iterable<HasConnectionSchemaTypePatterns> patternsProviders) {
        this.routes = routes;
        this.apiDescriptions = apiDescriptions;
        RoutePatternSet.Builder<ConnectionSchemaType> allPatterns = routes.patternSet(ConnectionSchemaType.class);
        for (HasConnectionSchemaTypePatterns provider : patternsProviders) {
            for (Map.Entry<RoutePattern, ConnectionSchemaType> entry : provider.patterns().entrySet()) {
                RoutePattern pattern = entry.getKey();
                ConnectionSchemaType connectionType = entry.getValue();
                String apiName = apiName(provider);
                if (apiName == null) {
                    // null means use as is - it applies to all APIs
                    allPatterns.add(pattern, connectionType);
                } else {
                    APIDescription api = api(apiName);
                    // A null description is taken as a disabled API: this entry is logged at finer
                    // level and skipped, and the provider's other entries meet the same check.
                    if (api == null) {
                        log.finer("Not setting up ConnectionSchemaType patterns for " + provider.getClass().getName() + " because API it belongs to is not enabled: " + apiName);
                        continue;
                    }
                    // Turn the pattern (relative to the versioned part of the path) into one per API version and
                    // fixed alias, each prefixed with the API base path
                    RoutePatternSet<ConnectionSchemaType> qualifiedPatterns = resolve(api, pattern, connectionType);
                    allPatterns.add(qualifiedPatterns);
                }
            }
        }
        // The set is fixed here; providers are not consulted again after construction.
        patterns = allPatterns.build();
    }

    public ConnectionSchemaType connectionSchemaType(HttpServletRequest request) {
        MatchedTarget<ConnectionSchemaType> match = patterns.choose(request);
        return matched(match);
    }

    public ConnectionSchemaType connectionSchemaType(ServletRequest request) {
        // The cast needs an HttpServletRequest; any other ServletRequest type throws
        // ClassCastException.
        return connectionSchemaType((HttpServletRequest) request);
    }

    /**
     * Chooses the connection schema type for a bare request path, without
     * HTTP host, port or query string.
     */
    public ConnectionSchemaType connectionSchemaType(String path) {
        MatchedTarget<ConnectionSchemaType> match = patterns.choose(path);
        return matched(match);
    }

    private APIDescription api(String apiName) {
        APIDescription api = apiDescriptions.api(apiName);
        return api;
    }

    /**
     * Returns the BelongsTo value, or null when the annotation is absent or its value is empty,
     * which the constructor takes to mean the pattern applies to all APIs.
     */
    private final String apiName(HasConnectionSchemaTypePatterns provider) {
        BelongsTo belongsTo = provider.getClass().getAnnotation(BelongsTo.class);
        if (belongsTo != null) {
            String apiName = belongsTo.value();
            if (!NullOrEmpty.nullOrEmpty(apiName)) {
                return apiName;
            }
        }
        return null;
    }

    private ConnectionSchemaType matched(MatchedTarget<ConnectionSchemaType> match) {
        // No match yields null, so callers must handle a request that has no ConnectionSchemaType.
        if (match == null) {
            return null;
        }
        return match.target();
    }

    private RoutePatternSet<ConnectionSchemaType> resolve(APIDescription api, RoutePattern pattern, ConnectionSchemaType connectionType) {
        RoutePatternSet.Builder<ConnectionSchemaType> routes = this.routes.patternSet(ConnectionSchemaType.class);
        for (APIVersion version : api.versions()) {
            // The second prefix is placed in front of the first, so the result reads base path,
            // then version number, then the original pattern.
            RoutePattern fullyQualified = pattern.modify().prefix(version.versionNumber()).prefix(api.basePath()).build();
            routes.add(fullyQualified, connectionType);
        }
        // fixed aliases
        for (String alias : FIXED_ALIASES) {
            // Aliases are added for every API whatever its versions, so latest and stable paths
            // map to the same type as the versioned ones.
            RoutePattern fullyQualified = pattern.modify().prefix(alias).prefix(api.basePath()).build();
            routes.add(fullyQualified, connectionType);
        }

        return routes.build();
    }

    /**
     * Path segments accepted by resolve in place of a version number.
     */
    private static final Set<String> FIXED_ALIASES = Arrays.asSet("latest","stable");
}
