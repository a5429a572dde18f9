package oracle.dbtools.rest.resource.privileges.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * {@code /oauth2/scopes/}: the privileges of a REST enabled schema, listed from a table standing in
 * for {@code user_ords_privileges}, read with cursors and changed with the schema's PL/SQL package;
 * and the privilege mappings the schema's requests are checked against. Derby refuses cursors and
 * PL/SQL.
 */
class JDBCPrivilegesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The plain pool logs in as HR with password hr, the same account sql uses below, and is
        // given no schema mapping.
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .restEnabledSchema("ords", DATABASE, "hr", "HR").emulatorPool("plain", DATABASE, "HR")
                .user("dev", "secret", "SQL Developer");
        // Columns name, label and description appear in the list as name, title and description.
        ConfigurationFolder.sql(DATABASE, "HR",
                "create table user_ords_privileges (id int, name varchar(255), label varchar(255), description varchar(4000))",
                "insert into user_ords_privileges values (1, 'hr.read', 'Read', 'Reads HR')");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void privilegesAreListedReadCreatedUpdatedAndDeleted() throws Exception
    {
        assertEquals(401, app.get("ords/hr/oauth2/scopes/").statusCode());
        assertEquals("{\"items\":[{\"uri\":{\"$ref\":\"" + app.uri("ords/hr/oauth2/scopes/1") + "\"},\"name\":\"hr.read\","
                + "\"title\":\"Read\",\"description\":\"Reads HR\"}],\"hasMore\":false,\"count\":1,\"links\":[{\"rel\":\"self\","
                + "\"href\":\"" + app.uri("ords/hr/oauth2/scopes/") + "\"}]}", send("oauth2/scopes/", "GET", null).body());
        // The JSON body used for both POST and PUT; it carries roles, modules and patterns as well
        // as the three listed fields.
        String scope = "{\"name\":\"hr.write\",\"title\":\"Write\",\"description\":\"Changes HR\",\"roles\":[\"HR Writer\"],"
                + "\"modules\":[\"numbers\"],\"patterns\":[\"/numbers/*\"]}";
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // The counts asserted below, 1 + 1 + 2, match these four requests.
            assertEquals(500, send("oauth2/scopes/1", "GET", null).statusCode());
            assertEquals(500, send("oauth2/scopes/", "POST", scope).statusCode());
            assertEquals(500, send("oauth2/scopes/1", "PUT", scope).statusCode());
            assertEquals(500, send("oauth2/scopes/1", "DELETE", null).statusCode());
            String messages = String.join("\n", log.messages());
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"cursor\" at line 2, column 1."), messages);
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"l_id\" at line 2"), messages);
            assertEquals(2, log.count("ERROR 42X01: Syntax error: Encountered \"begin\""), messages);
        }
    }

    @Test
    void requestsOfTheSchemaAreCheckedAgainstItsPrivilegeMappings() throws Exception
    {
        // Sent before the log is opened, and answered 200, through the pool without a mapping.
        assertEquals(200, app.get("plain/_/db-api/").statusCode());
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // The same path through the mapped schema answers 500.
            assertEquals(500, app.get("ords/hr/_/db-api/").statusCode());
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"cursor\" at line 6, column 1."),
                    String.join("\n", log.messages()));
        }
    }

    /**
     * Like the module test's send, but with a JSON content type; ofString encodes the body as
     * UTF-8.
     */
    private static HttpResponse<String> send(String path, String method, String body) throws Exception
    {
        return app.send(app.request("ords/hr/" + path).header("Authorization", WebApplication.basic("dev", "secret"))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Names this class's own in-memory Derby database, jdbc:derby:memory:jdbcPrivileges.
     */
    private static final String DATABASE = "jdbcPrivileges";

    private static WebApplication app;
}
