package oracle.dbtools.jdbc.pools;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;

/**
 * Maps the requests a mapper matches onto the pool a locator finds, taking the pool from the pool
 * cache (and making it on first use).
 */
public class JDBCPoolURLMapper implements URLMapper
{
    public JDBCPoolURLMapper(DatabaseURLMappingDependencies deps, JDBCPoolCache cache, RequestMapper mapper, JDBCPoolLocator locator)
    {
        this.deps = deps;
        this.cache = cache;
        this.mapper = mapper;
        this.locator = locator;
    }

    /**
     * The mapping of the request onto the pool, or null when the mapper does not match it or the
     * pool's settings cannot be used.
     *
     * @throws TargetNotAvailableException when the pool cannot be made, for example because its
     *         database is down
     */
    @Override
    public URLMapping map(ServletRequest request)
    {
        // Matched first, so requests meant for other mappers never cause a pool to be made.
        if (!mapper.matches(request))
        {
            return null;
        }
        JDBCPool pool;
        try
        {
            pool = cache.pool(locator);
        }
        catch (ConnectionPoolException e)
        {
            // A pool that cannot be made is reported as an unavailable target, unlike unusable
            // settings, which give null.
            throw new TargetNotAvailableException(e);
        }
        if (pool == null)
        {
            deps.log.fine("The pool: " + locator.id() + " is not available");
            return null;
        }
        // The target carries the locator's own id, while the pool is shared by pool identifier.
        JDBCSchemaTarget target = JDBCSchemaTarget.schemaTarget(deps.log, pool, locator.id());
        // No schema yet. A null filter is replaced by NONE in the mapping.
        return new JDBCPoolURLMapping(deps, mapper, target, null, locator.poolFilter());
    }

    @Override
    public String toString()
    {
        return "JDBCPoolURLMapper [mapper=" + mapper + ", locator=" + locator + "]";
    }

    private final JDBCPoolCache cache;

    private final DatabaseURLMappingDependencies deps;

    private final JDBCPoolLocator locator;

    private final RequestMapper mapper;
}
