/*
 * Tests entity tags on the module templates of etags.xml, via requests to a web application whose
 * pool hr runs on the Derby database etags as HR. The table doc has one row whose version and
 * title the query-tagged template reads. The tests share that row, and
 * queryTagFollowsTheQueryNotTheResponse updates it, so a later test that reads doc sees the
 * changed values.
 */
package oracle.dbtools.rest.resource.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The entity tags of module templates: none, a hash of the response, or the result of a query; from
 * requests to the running web application over a pool whose module XML is in its folder.
 */
class ModulesDispatcherDelegateTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder.sql(DATABASE, "HR", "create table doc (version int, title varchar(20))",
            "insert into doc values (1, 'draft')");
        ConfigurationFolder conf = ConfigurationFolder.create().emulatorPool("hr", DATABASE, "HR")
            .write("jdbc/hr/metadata/modules/etags.xml", resource("etags.xml"));
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void noEntityTagWithoutAnEntityTagType() throws Exception
    {
        HttpResponse<String> response = app.get("hr/etags/none");
        assertEquals(200, response.statusCode());
        // With no entity tag type, the response carries no ETag header at all.
        assertFalse(response.headers().firstValue("ETag").isPresent());
    }

    @Test
    void hashTagAnswersNotModified() throws Exception
    {
        // The tag of a first response is sent back in If-None-Match; unchanged content then yields
        // 304 with an empty body.
        String etag = app.get("hr/etags/hash").headers().firstValue("ETag").orElseThrow();
        HttpResponse<String> response = app.send(app.request("hr/etags/hash").header("If-None-Match", etag));
        assertEquals(304, response.statusCode());
        assertEquals("", response.body());
    }

    @Test
    void queryTagFollowsTheQueryNotTheResponse() throws Exception
    {
        String etag = app.get("hr/etags/query").headers().firstValue("ETag").orElseThrow();
        // Changing only the title changes the body but not the tag, so the tag must come from the
        // query rather than the content.
        ConfigurationFolder.sql(DATABASE, "HR", "update doc set title = 'final'");
        HttpResponse<String> response = app.get("hr/etags/query");
        assertTrue(response.body().contains("final"), response.body());
        assertEquals(etag, response.headers().firstValue("ETag").orElseThrow());
        assertEquals(304, app.send(app.request("hr/etags/query").header("If-None-Match", etag)).statusCode());

        // Changing version changes the tag. A PUT whose If-Match carries the old tag then fails
        // with 412.
        ConfigurationFolder.sql(DATABASE, "HR", "update doc set version = 2");
        assertNotEquals(etag, app.get("hr/etags/query").headers().firstValue("ETag").orElseThrow());
        response = app.send(app.request("hr/etags/query").header("If-Match", etag).PUT(BodyPublishers.noBody()));
        assertEquals(412, response.statusCode());
    }

    /**
     * Reads a file that sits beside this class on the class path as UTF-8 text.
     */
    private static String resource(String name) throws Exception
    {
        try (InputStream in = ModulesDispatcherDelegateTest.class.getResourceAsStream(name))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final String DATABASE = "etags";

    private static WebApplication app;
}
