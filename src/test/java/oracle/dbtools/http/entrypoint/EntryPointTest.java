/*
 * Starts two web applications from the same pool, module and user configuration, then compares
 * their answers on error paths. They differ only in debug.printDebugToScreen and in
 * error.externalPath, which names a folder holding a custom 405.html. app has debugging off and
 * uses the external pages. debugApp has debugging on and shows only the built-in pages, so each
 * test picks the app whose page it needs. Both apps are started before all tests and closed after
 * them.
 */
package oracle.dbtools.http.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Entry into the running web application and its error pages: unknown paths, the bare context
 * path, missing methods, HEAD, exceptions with and without {@code debug.printDebugToScreen}, and
 * the pages of {@code error.externalPath}.
 */
class EntryPointTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The folder holds only 405.html, whose {statusCode} placeholder is expected to come back
        // filled in as 405.
        ConfigurationFolder errors = ConfigurationFolder.create().write("405.html", "<p>Our own page for {statusCode}</p>");
        app = WebApplication.start(configuration().settings("debug.printDebugToScreen", "false", "error.externalPath",
                errors.root().toString()).root());
        // No error.externalPath is set here, so debugApp shows the built-in pages along with its
        // debug output.
        debugApp = WebApplication.start(configuration().settings("debug.printDebugToScreen", "true").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
        debugApp.close();
    }

    @Test
    void unknownPathGivesTheNotFoundPage() throws Exception
    {
        HttpResponse<String> response = app.get("no/such/path");
        assertEquals(404, response.statusCode());
        assertTrue(response.headers().firstValue("Error-Reason").isPresent());
        assertTrue(response.body().contains("404"), response.body());
    }

    @Test
    void bareContextPathIsMovedPermanently() throws Exception
    {
        // The URI is swapped for one resolved to WebApplication.CONTEXT, so the request names the
        // bare context path, and the redirect must add the trailing slash.
        HttpResponse<String> response = app.send(app.request("").uri(app.uri("").resolve(WebApplication.CONTEXT)));
        assertEquals(301, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith(WebApplication.CONTEXT + "/"));
    }

    @Test
    void methodTheRouteLacksGivesMethodNotAllowedWithAllow() throws Exception
    {
        // The mappings route allows only GET, so DELETE gets 405 with Allow: GET; debugApp shows
        // the built-in page.
        HttpResponse<String> response = debugApp.send(debugApp.request("_/url/mappings/").DELETE());
        assertEquals(405, response.statusCode());
        assertEquals("GET", response.headers().firstValue("Allow").orElse(null));
        assertTrue(response.body().contains("405 Method Not Allowed"), response.body());
    }

    @Test
    void externalPageReplacesTheBuiltInPage() throws Exception
    {
        // On app, the same request is answered with nothing but the external 405.html, its
        // placeholder filled in.
        HttpResponse<String> response = app.send(app.request("_/url/mappings/").DELETE());
        assertEquals(405, response.statusCode());
        assertEquals("<p>Our own page for 405</p>", response.body());
    }

    @Test
    void headIsAnsweredAsGetWithoutABody() throws Exception
    {
        HttpResponse<String> get = app.send(app.request("_/statistics/errors").header("Authorization", ADMIN));
        // HEAD must give the same status and Content-Type as GET, but an empty body.
        HttpResponse<String> head = app.send(app.request("_/statistics/errors").header("Authorization", ADMIN)
                .method("HEAD", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, get.statusCode());
        assertTrue(get.body().startsWith("{\"items\":"), get.body());
        assertEquals(200, head.statusCode());
        assertEquals(get.headers().firstValue("Content-Type"), head.headers().firstValue("Content-Type"));
        assertEquals("", head.body());
    }

    @Test
    void exceptionGivesTheErrorPageWithTheDebugBlockOnlyWhenAskedFor() throws Exception
    {
        // The broken template fails in both apps, but only debugApp may add the Stack trace and
        // Request log blocks.
        HttpResponse<String> plain = app.get("hr/numbers/broken/");
        HttpResponse<String> debug = debugApp.get("hr/numbers/broken/");
        assertEquals(500, plain.statusCode());
        assertEquals(500, debug.statusCode());
        assertTrue(plain.headers().firstValue("Error-Reason").isPresent());
        assertTrue(plain.body().contains("500 Internal Server Error"), plain.body());
        assertFalse(plain.body().contains("Stack trace"), plain.body());
        assertTrue(debug.body().contains("Stack trace") && debug.body().contains("Request log"), debug.body());
    }

    /**
     * A pool over the emulator serving the numbers module, and a user with the administrator role.
     */
    private static ConfigurationFolder configuration() throws Exception
    {
        return ConfigurationFolder.create().emulatorPool("hr", "entrypoint", "HR")
                .resource("jdbc/hr/metadata/modules/numbers.xml", "/oracle/dbtools/http/numbers.xml")
                .user("admin", "secret", "System Administrator");
    }

    /**
     * Basic Authorization value for the user that configuration() adds.
     */
    private static final String ADMIN = WebApplication.basic("admin", "secret");

    private static WebApplication app;

    private static WebApplication debugApp;
}
