// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

import java.sql.SQLException;

/**
 * A pooled connection that can be checked, and that a caller can mark as unusable so that the pool
 * closes it instead of reusing it.
 */
public interface ValidConnection
{
    /**
     * @return true if the connection has not been marked invalid and its database session answers
     * @throws SQLException if the check itself fails
     */
    boolean isValid() throws SQLException;

    /**
     * Marks the connection as unusable: the pool closes it when it is returned.
     * @throws SQLException declared as by the vendor's pool
     */
    void setInvalid() throws SQLException;
}
