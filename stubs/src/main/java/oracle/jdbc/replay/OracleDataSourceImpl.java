// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc.replay;

/**
 * The vendor driver's data source for replayable connections (which the vendor's driver replays
 * on a new session after an outage). The stand-in makes plain connections exactly as
 * {@link oracle.jdbc.pool.OracleDataSource} does: replay itself is not rebuilt.
 */
public class OracleDataSourceImpl extends oracle.jdbc.pool.OracleDataSource
{
    /**
     * A data source with no URL yet.
     */
    public OracleDataSourceImpl()
    {
    }
}
