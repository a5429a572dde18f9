/*
 * Opens one emulator connection to a Derby database for the whole class and creates a scott schema
 * in it. It then checks two behaviours that the connection utilities depend on. First, client info
 * set on the connection can be read back and purged. Second, a proxy session switches the current
 * user to SCOTT until that session is closed. Both tests share the connection, so each one leaves
 * it with client info empty and no proxy session open.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.jdbc.OracleConnection;

/**
 * Connections of the Oracle emulator outside a pool, as the program's connection utilities use
 * them.
 */
class OracleEmulatorDataSourceTest
{
    @BeforeAll
    static void connect() throws Exception
    {
        OracleEmulatorDataSource emulator = new OracleEmulatorDataSource();
        emulator.setURL(ConfigurationFolder.derbyURL("emulator"));
        emulator.setUser("HR");
        conn = emulator.getConnection();
        try (Statement stmt = conn.createStatement())
        {
            // The proxy test runs as scott, so that schema must exist before any test runs.
            stmt.execute("create schema scott");
        }
    }

    @AfterAll
    static void close() throws Exception
    {
        conn.close();
    }

    @Test
    void clientInfoIsKeptInTheConnection() throws Exception
    {
        Properties info = new Properties();
        info.setProperty("OCSID.CLIENTID", "admin");
        info.setProperty("OCSID.MODULE", "/emp/");
        // Both keys are stored but only CLIENTID is read back. The empty-map check after the purge
        // shows that MODULE is removed as well.
        conn.setClientInfo(info);
        assertEquals("admin", conn.getClientInfo("OCSID.CLIENTID"));
        Connections.getInstance().purgeClientInfo(conn);
        assertNull(conn.getClientInfo("OCSID.CLIENTID"));
        assertTrue(conn.getClientInfo().isEmpty());
    }

    @Test
    void proxySessionRunsInTheProxiedSchema() throws Exception
    {
        // A freshly opened connection is not proxied.
        assertFalse(Connections.getInstance().isProxied(conn));
        Properties proxy = new Properties();
        // A PROXY_USER_NAME with PROXYTYPE_USER_NAME opens a session for scott without a password.
        proxy.setProperty(OracleConnection.PROXY_USER_NAME, "scott");
        ((OracleConnection) conn).openProxySession(OracleConnection.PROXYTYPE_USER_NAME, proxy);
        assertTrue(Connections.getInstance().isProxied(conn));
        try (PreparedStatement stmt = conn.prepareStatement("select sys_context('USERENV','CURRENT_USER') from dual");
                ResultSet rs = stmt.executeQuery())
        {
            rs.next();
            // CURRENT_USER reports the proxied schema in upper case.
            assertEquals("SCOTT", rs.getString(1));
        }
        ((OracleConnection) conn).close(OracleConnection.PROXY_SESSION);
        assertFalse(Connections.getInstance().isProxied(conn));
    }

    private static Connection conn;
}
