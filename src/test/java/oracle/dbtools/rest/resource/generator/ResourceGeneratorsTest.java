/*
 * Tests the resource generators named in emp.xml through HTTP requests to a web application whose
 * pool hr runs on the Derby database generators as HR. Setup creates emp with three rows: KING
 * with a BLOB and its MIME type, BLAKE with no LOBs, and CLARK with a long CLOB. Each case asks
 * one handler for JSON pages, a single row, CSV or a LOB. The last two cases check that an unknown
 * generator type or failing SQL answers 500 with the cause in the body.
 */
package oracle.dbtools.rest.resource.generator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The resource generators of module handlers, from requests to the running web application over a
 * pool on the emulator whose module XML is in the pool's {@code metadata/modules/} folder.
 */
class ResourceGeneratorsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // NOTES is inlined as a SQL string literal; it holds no quote, so it needs no escaping.
        ConfigurationFolder.sql("generators", "HR", "create table emp (id int primary key, name varchar(20), mime varchar(40), photo blob, notes clob)",
            "insert into emp values (1, 'KING', 'image/png', cast(X'89504e47' as blob), null), (2, 'BLAKE', null, null, null),"
                + " (3, 'CLARK', null, null, cast('" + NOTES + "' as clob))");
        ConfigurationFolder conf = ConfigurationFolder.create().emulatorPool("hr", "generators", "HR")
            .write("jdbc/hr/metadata/modules/emp.xml", resource("emp.xml"));
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void jsonQueryPagesByPageOrByItemAsTheHandlerSays() throws Exception
    {
        HttpResponse<String> response = app.get("hr/emp/");
        assertEquals(200, response.statusCode(), response.body());
        String base = app.uri("hr/emp/").toString();
        // With three rows and a limit of 2, the first page holds KING and BLAKE, hasMore is true,
        // and next points to ?page=1. The exact match also proves the first page has no prev link.
        assertEquals("{\"items\":[{\"id\":1,\"name\":\"KING\"},{\"id\":2,\"name\":\"BLAKE\"}],\"hasMore\":true,\"limit\":2,"
            + "\"offset\":0,\"count\":2,\"links\":[{\"rel\":\"self\",\"href\":\"" + base + "\"},{\"rel\":\"first\",\"href\":\""
            + base + "\"},{\"rel\":\"next\",\"href\":\"" + base + "?page=1\"}]}", response.body());
        // Page 1 starts at offset 2 (page 1 × limit 2) and holds only CLARK. Its prev link drops
        // the page parameter rather than writing ?page=0.
        String page = app.get("hr/emp/?page=1").body();
        assertTrue(page.startsWith("{\"items\":[{\"id\":3,\"name\":\"CLARK\"}],\"hasMore\":false,\"limit\":2,\"offset\":2,"), page);
        assertTrue(page.contains("{\"rel\":\"prev\",\"href\":\"" + base + "\"}"), page);

        // The by-offset handler pages by offset and limit. At offset 1 with limit 1, next is
        // offset 2, and prev is offset 0, written without the offset parameter.
        String items = app.get("hr/emp/by-offset/?offset=1&limit=1").body();
        assertTrue(items.startsWith("{\"items\":[{\"id\":2,\"name\":\"BLAKE\"}],\"hasMore\":true,\"limit\":1,\"offset\":1,"), items);
        assertTrue(items.contains("{\"rel\":\"next\",\"href\":\"" + base + "by-offset/?offset=2&limit=1\"}"), items);
        assertTrue(items.contains("{\"rel\":\"prev\",\"href\":\"" + base + "by-offset/?limit=1\"}"), items);
    }

    @Test
    void jsonQuerySingleRowByURIParameter() throws Exception
    {
        // The number in the path selects one row, returned as a bare object rather than a
        // collection. An id with no row gives 404.
        HttpResponse<String> response = app.get("hr/emp/2");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("{\"id\":2,\"name\":\"BLAKE\"}", response.body());
        assertEquals(404, app.get("hr/emp/9").statusCode());
    }

    @Test
    void csvQuery() throws Exception
    {
        HttpResponse<String> response = app.get("hr/emp/csv/");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        // Rows come without a header line, each one ended by a newline.
        assertEquals("1,KING\n2,BLAKE\n3,CLARK\n", response.body());
        // A value holding a line break is quoted so the break stays inside the field, and the null
        // second column leaves nothing after the comma.
        assertEquals("KING,\"line one\nline two\"\n", app.get("hr/emp/csv/lines/").body());
    }

    @Test
    void lobWithTheContentTypeOfTheFirstColumn() throws Exception
    {
        // The body is read as bytes so the binary content is compared exactly. The Content-Type
        // comes from the first column of the row.
        HttpResponse<byte[]> response = app.send(app.request("hr/emp/1/photo"), BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, response.body());
        // The photo of a missing row is a 404, not an empty body.
        assertEquals(404, app.get("hr/emp/9/photo").statusCode());
    }

    @Test
    void lobOfTextEndingInACharacterOutsideTheBasicPlane() throws Exception
    {
        // The preemptive timeout fails the test instead of hanging if reading the text stalls at
        // the surrogate pair split across the read boundary.
        HttpResponse<String> response = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> app.get("hr/emp/3/notes"));
        assertEquals(200, response.statusCode());
        assertEquals(NOTES, response.body());
    }

    @Test
    void unknownGeneratorTypeIsAServerError() throws Exception
    {
        HttpResponse<String> response = app.get("hr/emp/errors/unknown-type");
        assertEquals(500, response.statusCode());
        // The body must name the unknown type, so the error can be traced back to the handler's
        // definition.
        assertTrue(response.body().contains("no-such-generator"), response.body());
    }

    @Test
    void failingSQLIsAnsweredWithTheDatabaseError() throws Exception
    {
        HttpResponse<String> response = app.get("hr/emp/errors/missing-table");
        assertEquals(500, response.statusCode());
        // The response carries the database's own message, which shows up through the missing
        // table's name.
        assertTrue(response.body().contains("NO_SUCH_TABLE"), response.body());
    }

    /**
     * A text whose last character, a surrogate pair, straddles the end of the first 8192 chars read.
     */
    private static final String NOTES = "a".repeat(8191) + "\uD83D\uDE00";

    /**
     * Reads a file that sits beside this class on the class path as UTF-8 text.
     */
    private static String resource(String name) throws Exception
    {
        try (InputStream in = ResourceGeneratorsTest.class.getResourceAsStream(name))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static WebApplication app;
}
