package oracle.dbtools.url.mapping.db.targets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;
import oracle.dbtools.url.mapping.ActiveMappings;

/**
 * The schema alias after a pool's path ({@code /<pool>/<alias>/...}) looked up in the pool's
 * database: in {@code ords_metadata.unified_pool_config} for a pool connected as ORDS_PUBLIC_USER,
 * in the APEX listener views for an {@code _al} pool.
 */
class SchemaTargetsProviderTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The two rows give the aliases hr and gone, with the workspace identifiers HR and GONE
        // that appear in the mapping targets; the other columns stay null.
        sql("create schema ords_metadata", "create schema hr", "create schema gone",
            "create table ords_metadata.unified_pool_config (uri varchar(100), type varchar(20), workspace_identifier varchar(128),"
                    + " schema_type varchar(20), tenant_id decimal(20), enc_key varchar(64) for bit data, mac_key varchar(64) for bit data)",
            "insert into ords_metadata.unified_pool_config (uri, type, workspace_identifier, schema_type) values ('hr', 'BASE_PATH', 'HR', 'ORDS')",
            "insert into ords_metadata.unified_pool_config (uri, type, workspace_identifier, schema_type) values ('gone', 'BASE_PATH', 'GONE', 'ORDS')");
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .emulatorPool("ords", DATABASE, "ORDS_PUBLIC_USER")
                .properties("conf/listener.xml", "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL("schemaTargetsApex"),
                        "db.username", "APEX_PUBLIC_USER", "db.password", "x")
                .properties("conf/listener_al.xml", "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL("schemaTargetsApex"),
                        "db.username", "APEX_LISTENER", "db.password", "x")
                .write("url-mapping.xml", "<pool-config><pool name=\"listener\" base-path=\"/listener\"/></pool-config>")
                .user("admin", "secret", "System Administrator");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void aliasAfterThePoolPathIsMappedToItsSchema() throws Exception
    {
        // These requests only fill the cache; their answers are not checked, only what was cached
        // for each alias.
        app.get("ords/hr/_/db-api/");
        app.get("ords/other/_/db-api/");
        assertEquals("ords|||HR", ActiveMappings.of(app, "admin", "secret").get("/ords/hr/*"));
        // other has no row, so no alias mapping is cached for it.
        assertFalse(ActiveMappings.of(app, "admin", "secret").containsKey("/ords/other/*"));
    }

    @Test
    void staleAliasMappingIsRefreshedOnce() throws Exception
    {
        app.get("ords/gone/_/db-api/");
        assertEquals("ords|||GONE", ActiveMappings.of(app, "admin", "secret").get("/ords/gone/*"));
        sql("delete from ords_metadata.unified_pool_config where uri = 'gone'");
        try (CapturedLog log = CapturedLog.open(Level.FINE))
        {
            assertEquals(404, app.get("ords/gone/nothing/").statusCode());
            assertEquals(1, log.count("mapped request using: /ords/gone/* to: ords|||GONE"), String.join("\n", log.messages()));
            assertEquals(1, log.count("mapped request using: /ords/* to: ords"), String.join("\n", log.messages()));
        }
        assertFalse(ActiveMappings.of(app, "admin", "secret").containsKey("/ords/gone/*"));
    }

    @Test
    void apexListenerLookupReachesTheDatabase() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.WARNING))
        {
            HttpResponse<String> response = app.get("listener/hr/x/");
            assertEquals(404, response.statusCode());
            assertTrue(response.headers().firstValue("Error-Reason").orElse("").startsWith("error=\"request\""));
            // The listener lookup's query fails to parse on Derby at a $ character, and this is
            // logged exactly once.
            assertEquals(1, log.count("Encountered: \"$\""), String.join("\n", log.messages()));
        }
    }

    private static void sql(String... statements) throws SQLException
    {
        ConfigurationFolder.sql(DATABASE, "ORDS_PUBLIC_USER", statements);
    }

    /**
     * The database of the ords pool, which sql() also writes to as ORDS_PUBLIC_USER.
     */
    private static final String DATABASE = "schemaTargetsOrds";
    private static WebApplication app;
}
