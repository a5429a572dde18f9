package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Locates a pool that is not one of the configured database pools, such as a pool folder under
 * {@code <conf>/jdbc/} or a pool described by a remote configuration server: gives its identifier,
 * its settings and its request filter.
 */
public interface JDBCPoolLocator
{
    /**
     * The pool's settings; they may change over time, in which case the pool is made again.
     */
    Configuration conf();

    /**
     * Its poolIdentifier() is the pool cache's key.
     */
    DataSourceIdentifier id();

    /**
     * May be null; the mapping then uses JDBCPoolFilter.NONE.
     */
    JDBCPoolFilter poolFilter();
}
