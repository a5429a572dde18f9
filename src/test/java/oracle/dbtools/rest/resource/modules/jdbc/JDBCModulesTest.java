/*
 * Exercises the module endpoints of a REST enabled schema through the running web application,
 * backed by an in-memory Derby database that holds one module row and one module XML body read
 * from the class path. Listing is answered from the plain table. Reading one module, creating,
 * replacing and deleting each end in 500, and the test counts the Derby syntax errors logged for
 * them. Two more tests show that a non-numeric id and a non-module body are rejected with an
 * Error-Reason header and no logged SQL error. The shared app and module fields are set once in
 * start.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * {@code /rt/modules/}: the modules of a REST enabled schema, listed from a table standing in for
 * {@code user_ords_modules}, read with cursors and changed with the schema's PL/SQL package, which
 * Derby refuses.
 */
class JDBCModulesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The restEnabledSchema call runs create schema HR, so it must come before the table below
        // is created in HR, or that statement would find the schema already there.
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .restEnabledSchema("ords", DATABASE, "hr", "HR").user("dev", "secret", "SQL Developer");
        // This single row is the one item the list expects: id 1 becomes the item URI
        // ords/hr/rt/modules/1, and name becomes its title.
        ConfigurationFolder.sql(DATABASE, "HR", "create table user_ords_modules (id int, name varchar(255))",
                "insert into user_ords_modules values (1, 'numbers')");
        // The name resolves next to this class's package; if the resource is absent, in is null
        // and readAllBytes throws, which fails the whole class.
        try (InputStream in = JDBCModulesTest.class.getResourceAsStream("numbers.xml"))
        {
            module = in.readAllBytes();
        }
        // Started last, once the configuration folder and the tables are in place.
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void modulesAreListedReadCreatedReplacedAndDeleted() throws Exception
    {
        // Without an Authorization header the endpoint answers 401.
        assertEquals(401, app.get("ords/hr/rt/modules/").statusCode());
        HttpResponse<String> list = send("rt/modules/", "GET", null);
        // Expected links come from app.uri, so they match whatever host and port the app runs on;
        // count 1 and hasMore false follow from the single inserted row.
        assertEquals("{\"items\":[{\"uri\":{\"$ref\":\"" + app.uri("ords/hr/rt/modules/1") + "\"},\"title\":\"numbers\"}],"
                + "\"hasMore\":false,\"count\":1,\"links\":[{\"rel\":\"self\",\"href\":\"" + app.uri("ords/hr/rt/modules/") + "\"}]}",
                list.body());
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // Four failing requests; the counts asserted below, 1 + 1 + 2, add up to these four.
            assertEquals(500, send("rt/modules/1", "GET", null).statusCode());
            assertEquals(500, send("rt/modules/", "POST", module).statusCode());
            assertEquals(500, send("rt/modules/1", "PUT", module).statusCode());
            assertEquals(500, send("rt/modules/1", "DELETE", null).statusCode());
            // Joined messages serve as the assertion text, so a wrong count shows everything that
            // was logged.
            String messages = String.join("\n", log.messages());
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"CURSOR\" at line 1, column 15."), messages);
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"l_id\""), messages);
            assertEquals(2, log.count("ERROR 42X01: Syntax error: Encountered \"begin\""), messages);
        }
    }

    @Test
    void idThatIsNoNumberIsRefusedBeforeTheDatabase() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // The segment numbers is the module's name, not its numeric id.
            HttpResponse<String> response = send("rt/modules/numbers", "GET", null);
            assertEquals(500, response.statusCode());
            // The header value is URL-encoded, with spaces as %20; orElse turns a missing header
            // into a failed assertion rather than an exception.
            assertTrue(response.headers().firstValue("Error-Reason").orElse("").contains("decimal%20digit"), response.headers().toString());
            // No message containing ERROR 42 means no SQL statement failed for this request.
            assertEquals(0, log.count("ERROR 42"), String.join("\n", log.messages()));
        }
    }

    @Test
    void bodyThatIsNoModuleIsRefusedBeforeTheDatabase() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // The body is well-formed XML that is not a module.
            HttpResponse<String> response = send("rt/modules/", "POST", "<note>not a module</note>".getBytes());
            assertEquals(500, response.statusCode());
            assertTrue(response.headers().firstValue("Error-Reason").orElse("").contains("Invalid%20resource%20module"),
                    response.headers().toString());
            assertEquals(0, log.count("ERROR 42"), String.join("\n", log.messages()));
        }
    }

    /**
     * Prefixes ords/hr/, authenticates as dev with basic credentials, and marks every request, GET
     * and DELETE too, as module XML. A null body becomes an empty body.
     */
    private static HttpResponse<String> send(String path, String method, byte[] body) throws Exception
    {
        return app.send(app.request("ords/hr/" + path).header("Authorization", WebApplication.basic("dev", "secret"))
                .header("Content-Type", "application/vnd.oracle.apex+xml")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    /**
     * In-memory Derby databases last as long as the JVM, so a name of its own keeps this class's
     * tables apart.
     */
    private static final String DATABASE = "jdbcModules";

    private static WebApplication app;

    private static byte[] module;
}
