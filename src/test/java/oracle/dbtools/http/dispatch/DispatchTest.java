/*
 * Starts one web application with two emulator pools and an administrator who signs in with basic
 * credentials, then sends requests to dispatched servlet paths. The pool hr has default settings,
 * while off has the database management services disabled. Every request goes through send, which
 * adds the administrator's credentials and lets the caller pick any method with an empty body. The
 * tests share the app field that start fills and stop closes.
 */
package oracle.dbtools.http.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Requests dispatched to the {@code @Dispatches} servlets of other parts: the path template each
 * request matched, the routes of each API version, and a servlet disabled by configuration.
 */
class DispatchTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The off pool is written setting by setting so that
        // database.api.management.services.disabled is true for it alone.
        app = WebApplication.start(ConfigurationFolder.create().emulatorPool("hr", "dispatch", "HR")
                .pool("off", "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL("dispatch"),
                        "db.username", "HR", "db.password", "hr", "database.api.management.services.disabled", "true")
                .user("admin", "secret", "System Administrator").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void servletServesTheTemplateTheRequestMatched() throws Exception
    {
        // The statistics collection and its errors child are different templates, so each gives
        // its own shape: an object with an errors field, and an items list.
        HttpResponse<String> statistics = send("_/statistics/", "GET");
        HttpResponse<String> errors = send("_/statistics/errors", "GET");
        assertEquals(200, statistics.statusCode(), statistics.body());
        assertTrue(statistics.body().contains("\"errors\":"), statistics.body());
        assertEquals(200, errors.statusCode(), errors.body());
        assertTrue(errors.body().startsWith("{\"items\":["), errors.body());
        // DELETE on the log template answers 204 with no content.
        assertEquals(204, send("_/statistics/log", "DELETE").statusCode());
    }

    @Test
    void apiRoutesExistFromTheVersionTheyWereIntroducedIn() throws Exception
    {
        // Version 19.2.0 and the aliases latest and stable all have the environment route, which
        // allows only GET, so a POST gets 405 with Allow: GET.
        for (String version : new String[] { "19.2.0", "latest", "stable" })
        {
            HttpResponse<String> response = send("hr/_/db-api/" + version + "/environment/", "POST");
            assertEquals(405, response.statusCode(), version);
            assertEquals("GET", response.headers().firstValue("Allow").orElse(null), version);
        }
        // Before the version that introduced it, the route does not exist at all, so the answer is
        // 404 rather than 405.
        assertEquals(404, send("hr/_/db-api/19.1.0/environment/", "POST").statusCode());
    }

    @Test
    void servletDisabledByThePoolConfigurationIsForbidden() throws Exception
    {
        // On the off pool the same route is refused with 403, and the Error-Reason header starts
        // with error="url".
        HttpResponse<String> response = send("off/_/db-api/stable/environment/", "GET");
        assertEquals(403, response.statusCode());
        assertTrue(response.headers().firstValue("Error-Reason").orElse("").startsWith("error=\"url\""),
                response.headers().toString());
    }

    private static HttpResponse<String> send(String path, String method) throws Exception
    {
        return app.send(app.request(path).header("Authorization", WebApplication.basic("admin", "secret"))
                .method(method, HttpRequest.BodyPublishers.noBody()));
    }

    private static WebApplication app;
}
