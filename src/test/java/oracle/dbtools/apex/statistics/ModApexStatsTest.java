/*
 * Starts one web application with a gateway-enabled pool over Derby and a credentials file whose
 * admin user has the password secret. admin() sends any method with basic authentication. json()
 * asserts a 200 status and parses the body. Because every test shares the application and its
 * counters, the report test compares readings taken before and after its own request rather than
 * absolute values.
 */
package oracle.dbtools.apex.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.auth.file.SSHA;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The statistics of the PL/SQL gateway ({@code /_/statistics/}), read by a user of the credentials
 * file with the {@code System Administrator} role after gateway requests that Derby refused.
 */
class ModApexStatsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = WebApplication.start(ConfigurationFolder.create()
                .settings("debug.printDebugToScreen", "false")
                .pool("default", "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL("pgwstats"),
                        "db.username", "HR", "db.password", "hr", "plsql.gateway.enabled", "true")
                .write("credentials", "admin;" + SSHA.encode("secret".toCharArray()) + ";System Administrator\n")
                .root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void reportCountsGatewayRequestsAndErrors() throws Exception
    {
        JsonNode before = json(admin("_/statistics/", "GET"));
        // Derby refuses the gateway's first PL/SQL, so this request counts both as a page served
        // and as an error.
        assertEquals(500, app.get("default/hr.emp_pkg.list").statusCode());
        JsonNode after = json(admin("_/statistics/", "GET"));
        assertEquals(before.get("pages_served").asLong() + 1, after.get("pages_served").asLong());
        assertEquals(before.get("total_errors").asLong() + 1, after.get("total_errors").asLong());
        // The request has completed by the second reading, so nothing is still active.
        assertEquals(0, after.get("active_requests").asInt());
        assertTrue(after.get("total_times").get("total").asLong() >= before.get("total_times").get("total").asLong());
        // The report links to the errors resource by its absolute URI instead of embedding the
        // errors.
        assertEquals(app.uri("_/statistics/errors").toString(), after.get("errors").asText());

        JsonNode errors = json(admin("_/statistics/errors", "GET")).get("items");
        // The newest error's message carries Derby's refusal.
        assertTrue(errors.get(0).get("message").asText().startsWith("Syntax error"), errors.toString());
    }

    @Test
    void errorsAndLogAreCleared() throws Exception
    {
        // Guarantees at least one recorded error, so an empty list after DELETE shows that
        // clearing took effect.
        app.get("default/hr.emp_pkg.list");
        assertEquals(204, admin("_/statistics/errors", "DELETE").statusCode());
        assertEquals(0, json(admin("_/statistics/errors", "GET")).get("items").size());
        assertEquals(204, admin("_/statistics/log", "DELETE").statusCode());
        assertEquals(0, json(admin("_/statistics/log", "GET")).get("items").size());
        // The report itself cannot be cleared; only its errors and log can.
        assertEquals(405, admin("_/statistics/", "DELETE").statusCode());
    }

    @Test
    void statisticsNeedTheConfigurationsPrivilege() throws Exception
    {
        // Sent without an Authorization header.
        assertEquals(401, app.get("_/statistics/").statusCode());
    }

    private static HttpResponse<String> admin(String path, String method) throws Exception
    {
        // method() with an empty body serves GET and DELETE alike.
        return app.send(app.request(path).header("Authorization", WebApplication.basic("admin", "secret"))
                .method(method, HttpRequest.BodyPublishers.noBody()));
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception
    {
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    private static WebApplication app;
}
