package oracle.dbtools.common.config.db;

/**
 * Lists the configured pools.
 */
public interface DataSourceEnumerator
{
    /**
     * The identifiers of the configured pools.
     *
     * @return the identifiers
     */
    Iterable<DataSourceIdentifier> dataSourceIdentifiers();
}
