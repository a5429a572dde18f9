package oracle.dbtools.rest.resource.objects.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.OracleFunctions;
import oracle.dbtools.testing.WebApplication;

/**
 * The services of database objects a schema has REST enabled: a table's item (its columns and key
 * read from the data dictionary) and a procedure (its arguments read by program metadata). Tables
 * stand in for the schema's {@code user_ords_services} and {@code user_ords_enabled_objects}; the
 * dictionary is the vendor's.
 */
class JDBCObjectResourcesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .restEnabledSchema("ords", DATABASE, "hr", "HR");
        OracleFunctions.create(DATABASE, "HR");
        // Row 5 serves GET /emp/:id as object/item with 25 items per page; row 6 serves POST
        // /raise/ with pattern . as object/execute, with source HR.RAISE.
        ConfigurationFolder.sql(DATABASE, "HR",
                "create table user_ords_services (module_id int, template_id int, handler_id int, base_path varchar(255),"
                        + " pattern varchar(600), method varchar(10), source_type varchar(50), status varchar(30), priority int,"
                        + " privilege_name varchar(255), items_per_page int, pre_hook varchar(255), source clob)",
                "create table user_ords_enabled_objects (id int, object_alias varchar(128), type varchar(30), parsing_object varchar(128))",
                "insert into user_ords_enabled_objects values (5, 'emp', 'TABLE', 'EMP'), (6, 'raise', 'PROCEDURE', 'RAISE')",
                "insert into user_ords_services values (5, 50, 5, '/emp/', ':id', 'GET', 'object/item', 'PUBLISHED', 0, null, 25, null, null),"
                        + " (6, 60, 1, '/raise/', '.', 'POST', 'object/execute', 'PUBLISHED', 0, null, 0, null, 'HR.RAISE')");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void tableItemIsDescribedFromTheDictionary() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // The path emp/7 matches /emp/ with pattern :id, so 7 is the key value.
            assertEquals(500, app.get("ords/hr/emp/7").statusCode());
            // USER_TAB_COLUMNS does not exist in Derby, so the column lookup fails there and the
            // request answers 500.
            assertEquals(1, log.count("ERROR 42X05: Table/View 'USER_TAB_COLUMNS' does not exist."), String.join("\n", log.messages()));
        }
    }

    @Test
    void procedureIsDescribedByItsOwnerAndName() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // An empty JSON object is posted to the /raise/ path of row 6.
            assertEquals(500, app.send(app.request("ords/hr/raise/").POST(HttpRequest.BodyPublishers.ofString("{}"))).statusCode());
            // Derby has no SYS_CONTEXT, so the procedure lookup fails on it.
            assertEquals(1, log.count("ERROR 42Y03: 'SYS_CONTEXT' is not recognized as a function or procedure."),
                    String.join("\n", log.messages()));
        }
    }

    private static final String DATABASE = "jdbcObjectResources";

    private static WebApplication app;
}
