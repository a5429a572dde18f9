package oracle.dbtools.http.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Requests to the running web application that no route serves.
 */
class EntryPointTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = WebApplication.start(ConfigurationFolder.create().settings("debug.printDebugToScreen", "false").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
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
        HttpResponse<String> response = app.send(app.request("").uri(app.uri("").resolve(WebApplication.CONTEXT)));
        assertEquals(301, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith(WebApplication.CONTEXT + "/"));
    }

    private static WebApplication app;
}
