// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc;

import java.sql.Types;

/**
 * Type codes of the vendor's driver: the standard {@link Types} codes plus its own.
 */
public final class OracleTypes
{
    /** A server-side file locator. */
    public static final int BFILE = -13;

    /** A cursor (result set) returned by PL/SQL. */
    public static final int CURSOR = -10;

    /** The standard integer code. */
    public static final int INTEGER = Types.INTEGER;

    private OracleTypes()
    {
    }
}
