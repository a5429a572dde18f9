/*
 * Starts one web application with debug output on, one emulator pool and the numbers module, then
 * checks what request handling adds around the module's responses. Debug output matters to ecid,
 * which reads the ECID from the request log printed on a not-found page. With
 * debug.printDebugToScreen off, eachRequestHasItsOwnEcid would find nothing. The tests share the
 * app field that start fills and stop closes.
 */
package oracle.dbtools.http.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * What the response filters and the request handling around a servlet add to its response: CORS
 * headers, the redirect of a missing trailing slash, entity tags, pagination fields and the ECID of
 * each request.
 */
class ResponseHandlingTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = WebApplication.start(ConfigurationFolder.create().settings("debug.printDebugToScreen", "true")
                .emulatorPool("hr", "responses", "HR").resource("jdbc/hr/metadata/modules/numbers.xml", "/oracle/dbtools/http/numbers.xml")
                .root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void crossOriginRequestGetsTheCorsHeaders() throws Exception
    {
        // An Origin of another site makes the response echo that origin, allow credentials, vary
        // on Origin and expose ETag.
        HttpResponse<String> response = app.send(app.request("hr/numbers/").header("Origin", "http://elsewhere.example"));
        assertEquals(200, response.statusCode());
        assertEquals("http://elsewhere.example", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("true", response.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
        assertEquals("Origin", response.headers().firstValue("Vary").orElse(null));
        assertTrue(response.headers().firstValue("Access-Control-Expose-Headers").orElse("").contains("ETag"), response.headers().toString());
    }

    @Test
    void missingTrailingSlashIsMovedToTheAbsoluteLocation() throws Exception
    {
        // Without its trailing slash the path is redirected, and Location must be the absolute URI
        // of hr/numbers/, not a relative path.
        HttpResponse<String> response = app.get("hr/numbers");
        assertEquals(301, response.statusCode());
        assertEquals(app.uri("hr/numbers/").toString(), response.headers().firstValue("Location").orElse(null));
    }

    @Test
    void entityTagAnswersConditionalRequests() throws Exception
    {
        // The tag is taken from a plain GET and sent back unchanged.
        String tag = app.get("hr/numbers/").headers().firstValue("ETag").orElseThrow();
        HttpResponse<String> unchanged = app.send(app.request("hr/numbers/").header("If-None-Match", tag));
        assertEquals(304, unchanged.statusCode());
        assertEquals("", unchanged.body());
        // A stale If-Match tag fails the precondition with 412, while the current tag lets the PUT
        // through with 200.
        assertEquals(412, put("\"stale\"").statusCode());
        assertEquals(200, put(tag).statusCode());
    }

    @Test
    void paginationFieldsChooseThePage() throws Exception
    {
        // offset=1 skips the first row and limit=1 keeps one, so the page holds only n=2, and
        // hasMore is true because more rows follow.
        HttpResponse<String> response = app.get("hr/numbers/?offset=1&limit=1");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().startsWith("{\"items\":[{\"n\":2}],\"hasMore\":true,\"limit\":1,\"offset\":1"), response.body());
    }

    @Test
    void eachRequestHasItsOwnEcid() throws Exception
    {
        // Two requests in a row must carry different ECIDs.
        assertNotEquals(ecid(), ecid());
    }

    private static HttpResponse<String> put(String tag) throws Exception
    {
        // Sends an empty JSON object with the given If-Match value.
        return app.send(app.request("hr/numbers/").header("If-Match", tag).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{}")));
    }

    /**
     * The ECID of a request, as the request log of the debug page lists its attributes.
     */
    private static String ecid() throws Exception
    {
        String page = app.get("hr/no/such/path").body();
        // Captures the word characters after the ecid attribute in the request log; if the line is
        // missing, the assertion fails and shows the whole page.
        Matcher ecid = Pattern.compile("oracle\\.dbtools\\.http\\.ecid = (\\w+)").matcher(page);
        assertTrue(ecid.find(), page);
        return ecid.group(1);
    }

    private static WebApplication app;
}
