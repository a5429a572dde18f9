package oracle.dbtools.plugin.api.jdbc;

/**
 * Gives access to the configured {@link JDBCDataSource}s.
 */
public interface JDBCDataSources
{
    /**
     * The default data source, or null when none is configured.
     */
    JDBCDataSource defaultDataSource();
}
