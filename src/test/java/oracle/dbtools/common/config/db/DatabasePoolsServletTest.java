/*
 * Starts the web application with an apex pool over the emulator on a Derby database, and a user
 * admin holding System Administrator. It then drives the pools cache endpoint over HTTP. One test
 * walks through listing, item details, delete and listing again, so its steps depend on each
 * other. The other checks that a request without credentials is refused.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The pools cache of the running web application, {@code _/api/database-pools-cache/}, over the
 * default pool {@code apex} on the Oracle emulator.
 */
class DatabasePoolsServletTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The pool settings point the emulator at an in-memory Derby database as user HR.
        app = WebApplication.start(ConfigurationFolder.create()
                .properties("conf/apex.xml", "jdbc.connectionFactory", "emulator", "db.customURL",
                        ConfigurationFolder.derbyURL("poolscache"), "db.username", "HR", "db.password", "hr")
                .user("admin", "secret", "System Administrator").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void getListsThePoolsAndDeletePurgesThem() throws Exception
    {
        // The first entry of the list's items, here the apex pool.
        JsonNode pool = json(send("GET", "")).get("items").get(0);
        assertEquals("apex", pool.get("id").asText());
        assertEquals("valid", pool.get("validity").asText());
        assertTrue(pool.get("availableConnectionsCount").asInt() > 0, pool.toString());
        String item = pool.get("links").get(0).get("href").asText();
        // The item's link ends with the endpoint path followed by "apex,pl,", which the next
        // requests use.
        assertTrue(item.endsWith(PATH + "apex,pl,"), item);

        JsonNode details = json(send("GET", "apex,pl,"));
        assertEquals("life_cycle_running", details.get("lifecycleState").asText());
        // An item gives more detail than the list, including connection statistics.
        assertTrue(details.get("statistics").has("totalConnectionsCount"), details.toString());

        // DELETE answers 204 with no body. After it, both the item and the list no longer show the
        // pool.
        assertEquals(204, send("DELETE", "apex,pl,").statusCode());
        assertEquals(404, send("GET", "apex,pl,").statusCode());
        assertEquals(0, json(send("GET", "")).get("items").size());
    }

    @Test
    void needsTheConfigurationsPrivilege() throws Exception
    {
        // No Authorization header, so the request is refused with 401.
        assertEquals(401, app.get(PATH).statusCode());
    }

    private static HttpResponse<String> send(String method, String item) throws Exception
    {
        // Every request carries admin's basic credentials and an empty body, so one helper serves
        // both GET and DELETE.
        return app.send(app.request(PATH + item).method(method, java.net.http.HttpRequest.BodyPublishers.noBody())
                .header("Authorization", WebApplication.basic("admin", "secret")));
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception
    {
        // Checks for 200 before parsing, so a failed request shows its body in the assertion
        // message.
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    private static final String PATH = "_/api/database-pools-cache/";

    private static WebApplication app;
}
