/*
 * Tests how handler parameters are bound from a request, by sending requests to a web application
 * whose pool hr runs on database parameters as HR and loads params.xml from the class path into
 * its modules folder. The table emp holds two rows, KING and BLAKE, for the q filter. Each case
 * checks the exact JSON that the echo or collection handlers return. Malformed JSON in a body or
 * in a filter must give 400.
 */
package oracle.dbtools.rest.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * The values module handlers bind, read from a request's URI, query, headers and body, and the
 * {@code q} filter; from requests to the running web application over a pool whose module XML is in
 * its folder.
 */
class RequestParametersParserImplTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Two rows give the filter one row to keep and one to drop.
        ConfigurationFolder.sql("parameters", "HR", "create table emp (id int, name varchar(20))",
            "insert into emp values (1, 'KING'), (2, 'BLAKE')");
        ConfigurationFolder conf = ConfigurationFolder.create().emulatorPool("hr", "parameters", "HR")
            .write("jdbc/hr/metadata/modules/params.xml", resource("params.xml"));
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void bindsURIQueryAndHeaderValuesByName() throws Exception
    {
        // The 7 comes from the URI path, name from the query string and who from the X-Who header;
        // id comes back as a JSON number.
        HttpResponse<String> response = app.send(app.request("hr/params/echo/7?name=KING").header("X-Who", "me"));
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("{\"id\":7,\"who\":\"me\",\"name\":\"KING\"}", response.body());
    }

    @Test
    void bindsJSONAndFormBodyFields() throws Exception
    {
        HttpResponse<String> response = app.send(app.request("hr/params/echo/8").header("Content-Type", "application/json")
            .POST(BodyPublishers.ofString("{\"name\":\"JONES\"}")));
        // With no X-Who header the echo has no who field at all, so an absent value is left out
        // rather than written as null.
        assertEquals("{\"id\":8,\"name\":\"JONES\"}", response.body());
        response = app.send(app.request("hr/params/echo/9").header("Content-Type", "application/x-www-form-urlencoded")
            .POST(BodyPublishers.ofString("name=FORD")));
        // A form-encoded body binds by field name just as a JSON body does.
        assertEquals("{\"id\":9,\"name\":\"FORD\"}", response.body());
    }

    @Test
    void qFiltersTheRows() throws Exception
    {
        // The q value is URL-encoded JSON selecting name BLAKE, so only one of the two rows comes
        // back.
        HttpResponse<String> response = app.get("hr/params/?q=%7B%22name%22:%22BLAKE%22%7D");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("[{\"id\":2,\"name\":\"BLAKE\"}]", items(response.body()));
    }

    @Test
    void badBodyOrFilterIsABadRequest() throws Exception
    {
        assertEquals(400, app.send(app.request("hr/params/echo/8").header("Content-Type", "application/json")
            .POST(BodyPublishers.ofString("{bad"))).statusCode());
        // %7Bbad is an unfinished JSON object, and it must be refused as a bad request rather than
        // a server error.
        assertEquals(400, app.get("hr/params/?q=%7Bbad").statusCode());
    }

    /**
     * Cuts the first JSON array out of a collection body, from its first [ to its first ]. This
     * works here only because the items hold no nested array.
     */
    private static String items(String collection)
    {
        return collection.substring(collection.indexOf('['), collection.indexOf(']') + 1);
    }

    private static String resource(String name) throws Exception
    {
        // The name resolves against this class's package, so the XML sits beside the test class on
        // the class path.
        try (InputStream in = RequestParametersParserImplTest.class.getResourceAsStream(name))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static WebApplication app;
}
