/*
 * Tests how requests reach handlers stored in the database. Schemas hr and scott are both
 * REST-enabled on one Derby database, but only HR gets a user_ords_services table, which holds one
 * GET handler at /numbers/one. A request matching it gets as far as SQL Derby cannot parse, shown
 * by a 500 and one logged syntax error. Paths with no matching handler, and the schema without the
 * table, answer 404.
 */
package oracle.dbtools.rest.resource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.OracleFunctions;
import oracle.dbtools.testing.WebApplication;

/**
 * The REST services a schema defines in its database: {@code JDBCResourceDispatcher} asks the
 * schema's {@code user_ords_services} for the handlers under the request path. Schema HR has that
 * view (a table here), SCOTT has not.
 */
class JDBCResourceDispatcherTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .restEnabledSchema("ords", DATABASE, "hr", "HR").restEnabledSchema("ords", DATABASE, "scott", "SCOTT");
        OracleFunctions.create(DATABASE, "HR");
        // The handler row: module 1, template 10, handler 100, a json/query at pattern one under
        // /numbers/, priority 0, no privilege, 25 items per page and no pre-hook.
        ConfigurationFolder.sql(DATABASE, "HR", SERVICES,
                "insert into user_ords_services values (1, 10, 100, 'numbers', '/numbers/', 'one', 'GET', 'json/query', 'PUBLISHED',"
                        + " 0, null, 25, null, 'select 1 n from sysibm.sysdummy1')");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void matchingHandlerIsChosenAndItsMetadataAskedOfTheDatabase() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // The 500 with one error at cursor shows the request matched the handler and then
            // failed while asking the database for its metadata.
            assertEquals(500, app.get("ords/hr/numbers/one").statusCode());
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"cursor\""), String.join("\n", log.messages()));
        }
    }

    @Test
    void pathNoHandlerServesIsNotFound() throws Exception
    {
        // A wrong pattern under a known base path and an unknown base path both give 404.
        assertEquals(404, app.get("ords/hr/numbers/two").statusCode());
        assertEquals(404, app.get("ords/hr/letters/one").statusCode());
    }

    @Test
    void schemaWithoutServicesFallsThroughToNotFound() throws Exception
    {
        // SCOTT has no services table, yet the request still ends in 404 rather than a server
        // error.
        assertEquals(404, app.get("ords/scott/numbers/one").statusCode());
    }

    /**
     * The columns are in the order that the positional values of the setup insert expect.
     */
    private static final String SERVICES = "create table user_ords_services (module_id int, template_id int, handler_id int,"
            + " name varchar(255), base_path varchar(255), pattern varchar(600), method varchar(10), source_type varchar(50),"
            + " status varchar(30), priority int, privilege_name varchar(255), items_per_page int, pre_hook varchar(255), source clob)";

    private static final String DATABASE = "jdbcResourceDispatcher";

    private static WebApplication app;
}
