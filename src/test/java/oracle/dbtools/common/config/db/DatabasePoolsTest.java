/*
 * Builds an application context over a folder of four emulator pool settings and takes pools from
 * its DatabasePools service. hr uses a Derby database. auth uses a password-checking in-memory
 * Derby that opens no connections up front. wrong has a bad password, and nodb points at a missing
 * database. All tests share the context and its pools. The order annotation puts the shutdown test
 * after every unannotated one, because closing the context ends the pools for all.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Pools made from the pool settings of a configuration folder ({@code conf/<pool>.xml}) over the
 * Oracle emulator, by the program's own services, and their error paths. The last test stops the
 * program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabasePoolsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // A Derby database that checks passwords: creating its owner turns that on when rebooted.
        try (Connection conn = DriverManager.getConnection(AUTH_DB + ";create=true", "HR", "hr");
                Statement stmt = conn.createStatement())
        {
            // Creating HR as a Derby user, then rebooting, makes the database require passwords.
            stmt.execute("call syscs_util.syscs_create_user('HR', 'hr')");
        }
        // A Derby shutdown always ends with an SQLException, so catching one shows the database
        // shut down. The next connection reboots it with password checking on.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(AUTH_DB + ";shutdown=true", "HR", "hr"));
        // Kept in a field so a test can rewrite a settings file while the program runs.
        conf = ConfigurationFolder.create()
                .properties("conf/hr.xml", emulator(ConfigurationFolder.derbyURL("pools"), "hr"))
                .properties("conf/auth.xml", emulator(AUTH_DB, "hr", "jdbc.InitialLimit", "0", "jdbc.MinLimit", "0"))
                .properties("conf/wrong.xml", emulator(AUTH_DB, "wrong"))
                .properties("conf/nodb.xml", emulator("jdbc:derby:memory:nosuch", "hr"));
        app = application();
        pools = app.services().acquire(DatabasePools.class);
    }

    @Test
    void poolFromSettingsServesEmulatorConnections() throws Exception
    {
        DatabasePool pool = pools.dataSource(id("hr"));
        assertTrue(pool.isValid());
        // The descriptor shows the schema and the emulator connection type.
        assertTrue(pool.descriptor().toString().contains("schema=HR, type=EMULATOR"), pool.descriptor().toString());
        try (Connection conn = pool.getConnection(); PreparedStatement stmt = conn.prepareStatement("select * from dual");
                ResultSet rs = stmt.executeQuery())
        {
            assertEquals(ConnectionType.EMULATOR, ConnectionType.type(conn));
            assertTrue(rs.next());
            assertEquals("X", rs.getString("DUMMY"));
            assertEquals(1, pool.getBorrowedConnectionsCount());
        }
        assertEquals(0, pool.getBorrowedConnectionsCount());
    }

    @Test
    void poolTakesUpANewPasswordFromItsSettings() throws Exception
    {
        DatabasePool pool = pools.dataSource(id("auth"));
        try (Connection conn = DriverManager.getConnection(AUTH_DB, "HR", "hr"); Statement stmt = conn.createStatement())
        {
            // The database password changes first and the settings second. The pool's next
            // connection must use the new value.
            stmt.execute("call syscs_util.syscs_reset_password('HR', 'changed')");
        }
        conf.properties("conf/auth.xml", emulator(AUTH_DB, "changed", "jdbc.InitialLimit", "0", "jdbc.MinLimit", "0"));
        try (Connection conn = pool.getConnection())
        {
            assertTrue(conn.isValid(1));
        }
        // The pool's settings now hold the new password, so the pool picked up the rewritten file.
        assertEquals("changed", pool.conf().getPassword("db.password"));
    }

    @Test
    void wrongPasswordGivesInvalidCredentials() throws Exception
    {
        // Derby's login failure is reported as INVALID_CREDENTIALS, not as a generic error.
        ConnectionPoolException e = assertThrows(ConnectionPoolException.class, () -> pools.dataSource(id("wrong")));
        assertEquals(ServiceUnavailableError.INVALID_CREDENTIALS, e.error());
        assertFalse(pools.isValid(id("wrong"), false));
    }

    @Test
    void badURLGivesAnInvalidPool() throws Exception
    {
        ConnectionPoolException e = assertThrows(ConnectionPoolException.class, () -> pools.dataSource(id("nodb")));
        assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
        // The pool is recorded as present even though making it failed, and it stays invalid.
        assertTrue(pools.isPresent(id("nodb")));
        assertFalse(pools.isValid(id("nodb"), false));
    }

    @Test
    void closedPoolIsDestroyedAndRefusesConnections() throws Exception
    {
        DatabasePool pool = pools.dataSource(id("hr"));
        pools.destroy(id("hr"));
        // The pool turns invalid at once. The wait below polls every 100 ms, up to 100 times or 10
        // seconds, until its universal connection pool is gone.
        assertFalse(pool.isValid());
        // the pool manager's destroyer, started with the program, destroys it within seconds
        for (int i = 0; i < 100 && pool.universalConnectionPool() != null; i++)
        {
            Thread.sleep(100);
        }
        assertThrows(SQLException.class, pool::getConnection);
        // Asking again builds a new pool from the same settings.
        DatabasePool reloaded = pools.dataSource(id("hr"));
        try (Connection conn = reloaded.getConnection())
        {
            assertTrue(conn.isValid(1));
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void applicationShutdownDestroysThePools() throws Exception
    {
        DatabasePool pool = pools.dataSource(id("hr"));
        // Closing the context destroys every pool, so the pool manager is left with no pool names.
        app.close();
        assertThrows(SQLException.class, pool::getConnection);
        assertEquals(0, UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager()
                .getConnectionPoolNames().length);
    }

    private static ApplicationContext application()
    {
        // The context reads the configuration folder and loads services through the test's class
        // loader.
        return new ApplicationContext(ConfigurationContext.builder().using(conf.root()).build(),
                ApplicationContext.using(DatabasePoolsTest.class.getClassLoader()));
    }

    private static String[] emulator(String url, String password, String... more)
    {
        String[] settings = { "jdbc.connectionFactory", "emulator", "db.customURL", url, "db.username", "HR",
                "db.password", password };
        // copyOf pads the base pairs with nulls and arraycopy fills the tail: 8 base entries plus
        // 4 extra give 12.
        String[] all = Arrays.copyOf(settings, settings.length + more.length);
        System.arraycopy(more, 0, all, settings.length, more.length);
        return all;
    }

    private static DataSourceIdentifier id(String pool)
    {
        // Every pool here is asked for with the PLSQL pool type.
        return DataSourceIdentifier.builder(pool).poolType(PoolType.PLSQL).build();
    }

    /**
     * An in-memory database that lasts as long as the JVM, so the user and password changes carry
     * across tests.
     */
    private static final String AUTH_DB = "jdbc:derby:memory:authpool";

    private static ApplicationContext app;
    private static ConfigurationFolder conf;
    private static DatabasePools pools;
}
