// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc;

import java.sql.PreparedStatement;

/**
 * A prepared statement of the vendor's driver. The project uses the type only to select bind
 * behaviour for that driver.
 */
public interface OraclePreparedStatement extends PreparedStatement
{
}
