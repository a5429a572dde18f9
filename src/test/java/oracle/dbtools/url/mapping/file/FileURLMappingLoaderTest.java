/*
 * Runs the web application with the sales, sales_pu and apex pools on two Derby databases. A
 * url-mapping.xml gives sales the base paths /sales and /dev, with the workspace dev. Each test
 * makes one request and reads from the FINE log which mapping served it first: the /sales path,
 * the dev workspace resolved through the metadata of sales_pu, the apex default, or a /shop path
 * added to the file while the application runs. The folder is kept in a field so the file can be
 * rewritten.
 */
package oracle.dbtools.url.mapping.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Requests mapped to the configured pools of {@code <conf>/conf/<pool>.xml}: by the entries of
 * {@code url-mapping.xml}, else to the default pool {@code apex}. Those pools serve the PL/SQL
 * gateway, so the requests are gateway requests.
 */
class FileURLMappingLoaderTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The row gives the workspace name DEV the identifier DEVELOPER, which the target of the
        // /dev mapping carries.
        ConfigurationFolder.sql("fileMappingSales", "ORDS_PUBLIC_USER", "create schema developer",
                "create table ords_metadata.unified_pool_config (uri varchar(100), type varchar(20), workspace_identifier varchar(128),"
                        + " workspace_name varchar(128), schema_name varchar(128), schema_type varchar(20), tenant_id decimal(20),"
                        + " enc_key varchar(64) for bit data, mac_key varchar(64) for bit data)",
                "insert into ords_metadata.unified_pool_config (uri, type, workspace_identifier, workspace_name, schema_name, schema_type)"
                        + " values ('dev', 'BASE_PATH', 'DEVELOPER', 'DEV', 'DEVELOPER', 'ORDS')");
        conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .properties("conf/sales.xml", pool("fileMappingSales", "SALES"))
                .properties("conf/sales_pu.xml", pool("fileMappingSales", "ORDS_PUBLIC_USER"))
                .properties("conf/apex.xml", pool("fileMappingApex", "APEX_PUBLIC_USER"))
                .write("url-mapping.xml", "<pool-config>" + MAPPINGS + "</pool-config>");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void basePathOfTheFileMapsToItsPool() throws Exception
    {
        assertEquals("/sales/*:PL/SQL to: sales", mappingOf("sales/hr.emp_list"));
    }

    @Test
    void workspaceOfTheFileIsLookedUpInThePublicUserPool() throws Exception
    {
        // Only the start is compared, because the logged target goes on after DEVELOPER.
        assertTrue(mappingOf("dev/_/db-api/").startsWith("/dev/* to: sales_pu|||DEVELOPER,"));
    }

    @Test
    void otherRequestsAreMappedToTheDefaultPool() throws Exception
    {
        assertEquals("/*:PL/SQL to: apex", mappingOf("hr.emp_list"));
    }

    @Test
    void changedFileIsReadAgain() throws Exception
    {
        // Before the change no mapping has /shop, so the request gets 404.
        assertEquals(404, app.get("shop/hr.emp_list").statusCode());
        conf.write("url-mapping.xml", "<pool-config>" + MAPPINGS + "<pool name=\"sales\" base-path=\"/shop\"/></pool-config>");
        // The modification time is set a minute ahead so the rewritten file looks changed even if
        // the write lands within the same timestamp as the first read.
        Files.setLastModifiedTime(conf.root().resolve("url-mapping.xml"), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        assertEquals("/shop/*:PL/SQL to: sales", mappingOf("shop/hr.emp_list"));
    }

    /**
     * @return the mapping that served the request first, as the diagnostic servlet logs it
     */
    private static String mappingOf(String path) throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.FINE))
        {
            app.get(path);
            String prefix = "mapped request using: ";
            // Only the first mapping message is kept, with its prefix cut off; the result is
            // "none" when the request logged no mapping.
            return log.messages().stream().filter(message -> message.startsWith(prefix)).map(message -> message.substring(prefix.length()))
                    .findFirst().orElse("none");
        }
    }

    private static String[] pool(String database, String user)
    {
        // Every pool connects through the emulator factory with the same password; only the
        // database and the user differ.
        return new String[] { "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL(database), "db.username", user,
                "db.password", "x" };
    }

    /**
     * Two entries share the pool name sales, each with its own base path; the rewritten file
     * repeats them and adds /shop.
     */
    private static final String MAPPINGS = "<pool name=\"sales\" base-path=\"/sales\"/><pool name=\"sales\" base-path=\"/dev\" workspace-name=\"dev\"/>";
    private static ConfigurationFolder conf;
    private static WebApplication app;
}
