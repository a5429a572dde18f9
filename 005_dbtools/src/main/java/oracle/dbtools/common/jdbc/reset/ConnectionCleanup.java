/*
 * Prepares a connection for reuse. When the connection is valid, it optionally commits and then
 * reinitializes the session's PL/SQL package state, except on proxy sessions. Any SQLException is
 * logged at fine level and swallowed, so cleanup never fails its caller.
 */
package oracle.dbtools.common.jdbc.reset;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.ValidConnection;

public class ConnectionCleanup {

    public ConnectionCleanup(final Log log, final boolean commit) {
        this.log = log;
        this.commit = commit;
    }

    public void cleanup(final Connection conn) {
        try {
            if (this.isValid(conn)) {
                if (this.commit) {
                    conn.commit();
                }

                if (!this.isProxySession(conn)) {
                    try (CallableStatement stmt = conn.prepareCall(PKG_RESET_STMT)) {
                        stmt.execute();
                    }
                }
            }
        } catch (SQLException e) {
            // Cleanup failures are only logged
            log.fine(e);
        }
    }

    private boolean isProxySession(final Connection conn) {
        return Connections.getInstance().isProxied(conn);
    }

    /**
     * A null connection, or one that is not a ValidConnection, counts as valid; only a
     * ValidConnection can report itself invalid and so skip cleanup.
     */
    private boolean isValid(final Connection conn) throws SQLException {
        if (null != conn) {
            if (conn instanceof ValidConnection) {
                return ((ValidConnection) conn).isValid();
            }
        }

        return true;
    }

    private final boolean commit;

    private final Log log;

    private static final String PKG_RESET_STMT = "begin\n"
            + " dbms_session.modify_package_state(dbms_session.reinitialize);\n"
            + "end;";    
}
