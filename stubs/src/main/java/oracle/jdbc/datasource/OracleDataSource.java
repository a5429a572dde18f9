// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc.datasource;

import javax.sql.DataSource;

/**
 * Marks a data source of the vendor's driver, as opposed to any other {@link DataSource}.
 */
public interface OracleDataSource extends DataSource
{
}
