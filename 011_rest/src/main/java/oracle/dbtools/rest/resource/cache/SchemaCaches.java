package oracle.dbtools.rest.resource.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.cache.PrivilegeCache;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The caches kept per database schema that requests are mapped to, shared by all requests of the
 * application. A schema's caches are dropped when no request has used them for
 * {@link #SCHEMA_IDLE_MINUTES} minutes; a cached privilege is looked up again in the database
 * {@link #PRIVILEGE_LIFETIME_MINUTES} minutes after it was cached, so changed privileges take
 * effect.
 */
@Provides
@ApplicationScoped
public class SchemaCaches
{
    /**
     * The caches of one schema.
     */
    public static final class SchemaCache
    {
        private final PrivilegeCache privileges;

        private SchemaCache()
        {
            // Entries expire a fixed time after they are written, even if they are read
            // constantly. A changed privilege is therefore seen within PRIVILEGE_LIFETIME_MINUTES.
            final Cache<RoutePattern, AuthorizationConstraint> cache = CacheBuilder.newBuilder()
                    .expireAfterWrite(PRIVILEGE_LIFETIME_MINUTES, TimeUnit.MINUTES).build();
            // Each schema has its own privilege cache, so the same route pattern in two schemas
            // maps to separate entries.
            this.privileges = new PrivilegeCache(cache);
        }

        /**
         * @return the privileges protecting the schema's resources, by route pattern
         */
        public PrivilegeCache privileges()
        {
            return this.privileges;
        }
    }

    /**
     * Minutes after which a cached privilege is looked up again.
     */
    static final long PRIVILEGE_LIFETIME_MINUTES = 5;

    /**
     * Minutes without use after which the caches of a schema are dropped.
     */
    static final long SCHEMA_IDLE_MINUTES = 60;

    /**
     * Expiry counts from the last access, so every schemaCache call for a schema restarts its idle
     * clock. Dropping a schema also drops its cached privileges.
     */
    private final Cache<URLMappingTargetIdentifier, SchemaCache> schemas = CacheBuilder.newBuilder()
            .expireAfterAccess(SCHEMA_IDLE_MINUTES, TimeUnit.MINUTES).build();

    /**
     * @param schema the schema a request is mapped to
     * @return the caches of that schema, made on first use
     */
    public SchemaCache schemaCache(final URLMappingTargetIdentifier schema)
    {
        try
        {
            // A key is loaded at most once at a time, so concurrent first requests for one schema
            // share one SchemaCache.
            return this.schemas.get(schema, SchemaCache::new);
        }
        catch (final ExecutionException e)
        {
            // Callers see the loader's own failure rather than the checked wrapper.
            throw new IllegalStateException(e.getCause());
        }
    }
}
