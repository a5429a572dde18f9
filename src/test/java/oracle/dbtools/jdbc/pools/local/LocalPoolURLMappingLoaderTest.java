/*
 * Starts one application with an administrator and three pool folders. hr and _hidden run over the
 * emulator, while down points at a Derby in-memory URL whose database the tests expect to be
 * unavailable. The administrator's credentials let ActiveMappings read the mappings in force.
 * Requests are expected to reach a pool through a first path segment equal to its folder name.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;
import oracle.dbtools.url.mapping.ActiveMappings;

/**
 * Requests mapped to the pools of {@code <conf>/jdbc/<pool>/pool.xml} by the folder name.
 */
class LocalPoolURLMappingLoaderTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .emulatorPool("hr", "localPoolHr", "HR")
                .emulatorPool("_hidden", "localPoolHidden", "HR")
                .pool("down", "jdbc.connectionFactory", "emulator", "db.customURL", "jdbc:derby:memory:localPoolNoSuchDatabase",
                        "db.username", "HR", "db.password", "hr")
                .user("admin", "secret", "System Administrator");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void requestUnderThePoolFolderNameIsMappedToThePool() throws Exception
    {
        HttpResponse<String> response = app.get("hr/_/db-api/");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("hr", ActiveMappings.of(app, "admin", "secret").get("/hr/*"));
    }

    @Test
    void pathThatNoPoolMatchesIsNotFound() throws Exception
    {
        // An unknown folder, the underscore folder and the bare context path each give 404 with
        // error="request".
        for (String path : new String[] { "nosuch/_/db-api/", "_hidden/_/db-api/", "" })
        {
            HttpResponse<String> response = app.get(path);
            assertEquals(404, response.statusCode(), path);
            assertTrue(response.headers().firstValue("Error-Reason").orElse("").startsWith("error=\"request\""), path);
        }
        assertFalse(ActiveMappings.of(app, "admin", "secret").containsKey("/_hidden/*"));
    }

    @Test
    void poolWhoseDatabaseIsDownIsUnavailable() throws Exception
    {
        HttpResponse<String> response = app.get("down/_/db-api/");
        assertEquals(503, response.statusCode(), response.body());
        // The answer is 503, and its reason names the database from db.customURL.
        assertTrue(response.headers().firstValue("Error-Reason").orElse("").contains("localPoolNoSuchDatabase"));
    }

    private static WebApplication app;
}
