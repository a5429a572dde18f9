// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A pooled connection that carries labels: name-value pairs telling how the connection's session
 * was set up, so that a later request for the same labels can reuse it as it is.
 */
public interface LabelableConnection
{
    /**
     * Sets a label on the connection.
     * @param key the label name
     * @param value the label value
     * @throws SQLException if the connection is closed
     */
    void applyConnectionLabel(String key, String value) throws SQLException;

    /**
     * @return a copy of the connection's labels, empty when it has none
     * @throws SQLException if the connection is closed
     */
    Properties getConnectionLabels() throws SQLException;

    /**
     * Removes a label from the connection.
     * @param key the label name
     * @throws SQLException if the connection is closed
     */
    void removeConnectionLabel(String key) throws SQLException;
}
