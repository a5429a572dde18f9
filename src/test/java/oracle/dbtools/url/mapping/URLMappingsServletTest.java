package oracle.dbtools.url.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The resources that show the URL mappings and pools of the node, which need the Configurations
 * privilege, and the diagnostic servlet that logs the mapping of each request.
 */
class URLMappingsServletTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .emulatorPool("hr", "mappingsServletHr", "HR")
                .user("admin", "secret", "System Administrator")
                .user("developer", "secret", "SQL Developer");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void mappingsAreListedAsJson() throws Exception
    {
        assertEquals(200, app.get("hr/_/db-api/").statusCode());
        HttpResponse<String> response = app.send(app.request("_/url/mappings/").header("Authorization", WebApplication.basic("admin", "secret")));
        assertEquals(200, response.statusCode(), response.body());
        JsonNode json = new ObjectMapper().readTree(response.body());
        assertTrue(json.path("version").has("product-name"), response.body());
        assertTrue(json.has("next-purge"), response.body());
        JsonNode mapping = null;
        for (JsonNode entry : json.path("active-mappings"))
        {
            mapping = "/hr/*".equals(entry.path("pattern").asText()) ? entry : mapping;
        }
        assertEquals("hr", mapping == null ? null : mapping.path("target").asText(), response.body());
        assertTrue(mapping.has("created") && mapping.has("duration"), response.body());
    }

    @Test
    void configurationResourcesNeedTheConfigurationsPrivilege() throws Exception
    {
        for (String path : new String[] { "_/url/mappings/", "_/api/database-pools-cache/" })
        {
            // Without credentials the answer must be 401.
            assertEquals(401, app.get(path).statusCode(), path);
            int refused = app.send(app.request(path).header("Authorization", WebApplication.basic("developer", "secret"))).statusCode();
            // A known user who lacks the privilege may get either 401 or 403, so both are
            // accepted.
            assertTrue(refused == 401 || refused == 403, path + " " + refused);
            HttpResponse<String> response = app.send(app.request(path).header("Authorization", WebApplication.basic("admin", "secret")));
            assertEquals(200, response.statusCode(), path);
        }
    }

    @Test
    void diagnosticServletLogsTheMappingAndServesNothing() throws Exception
    {
        // The log is captured down to FINE so the mapping message is seen; nothing answers
        // hr/nothing/, hence the 404.
        try (CapturedLog log = CapturedLog.open(Level.FINE))
        {
            HttpResponse<String> response = app.get("hr/nothing/");
            assertEquals(404, response.statusCode());
            assertTrue(log.count("mapped request using: /hr/* to: hr") > 0, String.join("\n", log.messages()));
        }
    }

    /**
     * Shared by all tests; start sets it and stop closes it.
     */
    private static WebApplication app;
}
