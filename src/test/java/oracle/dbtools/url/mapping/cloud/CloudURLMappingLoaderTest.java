/*
 * Shows that the cloud loader's query of pool_config reaches the Derby emulator and is refused
 * there. A request that the inserted row would match gets a 404 whose Error-Reason is a request
 * error, and a warning names REGEXP_LIKE.
 */
package oracle.dbtools.url.mapping.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Requests mapped by the rows of the {@code pool_config} view of the {@code pool-config} pool. Its
 * query is Oracle's ({@code regexp_like}), so on the emulator the database refuses it and no
 * request is mapped; the pool also turns the default pool off.
 */
class CloudURLMappingLoaderTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder.sql("cloudPoolConfig", "POOLCFG", "create table pool_config (pool_name varchar(30), workspace_identifier varchar(128), uri varchar(200))",
                "insert into pool_config values ('apex', 'HR', '^http://localhost:.*')");
        // The pool-config pool reads the table above as POOLCFG; apex points at a separate
        // database for the target pool.
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .properties("conf/pool-config.xml", "jdbc.connectionFactory", "emulator", "db.customURL",
                        ConfigurationFolder.derbyURL("cloudPoolConfig"), "db.username", "POOLCFG", "db.password", "x")
                .properties("conf/apex.xml", "jdbc.connectionFactory", "emulator", "db.customURL",
                        ConfigurationFolder.derbyURL("cloudApex"), "db.username", "APEX_PUBLIC_USER", "db.password", "x");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void poolConfigQueryReachesTheDatabase() throws Exception
    {
        // Warnings are captured so the database's refusal of the query can be counted.
        try (CapturedLog log = CapturedLog.open(Level.WARNING))
        {
            HttpResponse<String> response = app.get("hr.emp_list");
            assertEquals(404, response.statusCode());
            // Only the start of the reason is checked: the error kind must be request.
            assertTrue(response.headers().firstValue("Error-Reason").orElse("").startsWith("error=\"request\""));
            assertTrue(log.count("'REGEXP_LIKE' is not recognized") > 0, String.join("\n", log.messages()));
        }
    }

    private static WebApplication app;
}
