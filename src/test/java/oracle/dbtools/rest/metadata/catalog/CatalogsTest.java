/*
 * Tests the metadata and OpenAPI catalogs of the REST-enabled schema hr through HTTP requests to a
 * running web application. Setup creates Oracle-style functions and plain tables named after the
 * user_ords_* views in the database catalogs, then fills them with one module of three templates
 * and a service row for a module that has no module row. Every request goes through get, which
 * adds the ords/hr/ prefix and basic credentials for user dev. Cases that reach SQL Derby cannot
 * run expect a 500 and exactly one matching SEVERE log message.
 */
package oracle.dbtools.rest.metadata.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.OracleFunctions;
import oracle.dbtools.testing.WebApplication;

/**
 * The metadata catalog and the OpenAPI catalog of a REST enabled schema, over tables standing in
 * for the schema's {@code user_ords_*} views. A privilege of the test class path protects both
 * catalogs (see {@code catalogs.json}).
 */
class CatalogsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The schema is mapped under ords as hr to database user HR, and dev, with password secret
        // and role SQL Developer, is the identity get authenticates as.
        ConfigurationFolder conf = ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .restEnabledSchema("ords", DATABASE, "hr", "HR").user("dev", "secret", "SQL Developer");
        OracleFunctions.create(DATABASE, "HR");
        // The four service rows give module 1 three GET handlers, one of them templated as one/:id
        // with type=single. Module 2 gets an object/item handler at /emp/ that has no row in
        // user_ords_modules.
        ConfigurationFolder.sql(DATABASE, "HR",
                "create table user_ords_services (module_id int, template_id int, handler_id int, name varchar(255),"
                        + " base_path varchar(255), pattern varchar(600), method varchar(10), source_type varchar(50),"
                        + " status varchar(30), priority int, privilege_name varchar(255), items_per_page int,"
                        + " pre_hook varchar(255), source clob)",
                "create table user_ords_modules (id int, name varchar(255), uri_prefix varchar(255), status varchar(30))",
                "create table user_ords_templates (id int, module_id int, uri_template varchar(600))",
                "create table user_ords_handlers (id int, template_id int)",
                "create table user_ords_objects (id int)",
                "insert into user_ords_modules values (1, 'numbers', '/numbers/', 'PUBLISHED')",
                "insert into user_ords_templates values (10, 1, 'all'), (11, 1, 'one/:id'), (12, 1, 'some')",
                "insert into user_ords_handlers values (100, 10), (101, 11), (102, 12)",
                "insert into user_ords_services (module_id, template_id, handler_id, name, base_path, pattern, method, source_type,"
                        + " status) values (1, 10, 100, 'numbers', '/numbers/', 'all', 'GET', 'json/query', 'PUBLISHED'),"
                        + " (1, 11, 101, 'numbers', '/numbers/', 'one/:id', 'GET', 'json/query;type=single', 'PUBLISHED'),"
                        + " (1, 12, 102, 'numbers', '/numbers/', 'some', 'GET', 'json/query', 'PUBLISHED'),"
                        + " (2, 20, 200, 'emp', '/emp/', '.', 'GET', 'object/item', 'PUBLISHED')");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void metadataCatalogPagesTheConcreteServices() throws Exception
    {
        String catalog = get("metadata-catalog/").body();
        // The listed numbers/all entry links to the service itself (describes), to its own
        // metadata (canonical) and to its module's OpenAPI entry (alternate).
        assertTrue(catalog.contains("{\"name\":\"numbers\",\"links\":[{\"rel\":\"describes\",\"href\":\"" + app.uri("ords/hr/numbers/all")
                + "\"},{\"rel\":\"canonical\",\"href\":\"" + app.uri("ords/hr/metadata-catalog/numbers/all") + "\",\"mediaType\":\"application/json\"},"
                + "{\"rel\":\"alternate\",\"href\":\"" + app.uri("ords/hr/open-api-catalog/numbers/") + "\""), catalog);
        // Four service rows minus the parameterised one/:id leave a count of 3, and the templated
        // path must not appear at all.
        assertTrue(catalog.contains("\"count\":3,") && !catalog.contains("one/:id"), catalog);
        // At offset 1 the single item is numbers/all, so it is not the first entry in catalog
        // order. hasMore true shows at least one entry follows it.
        String second = get("metadata-catalog/?offset=1&limit=1").body();
        assertTrue(second.startsWith("{\"items\":[{\"name\":\"numbers\",\"links\":[{\"rel\":\"describes\",\"href\":\""
                + app.uri("ords/hr/numbers/all") + "\"") && second.contains("\"hasMore\":true,\"limit\":1,\"offset\":1,\"count\":1,"), second);
    }

    @Test
    void metadataOfAServiceOrNotFound() throws Exception
    {
        // Pattern all under base path /numbers/ is named /numbers/all, and it links back to the
        // catalog root as its collection.
        HttpResponse<String> service = get("metadata-catalog/numbers/all");
        assertEquals(200, service.statusCode(), service.body());
        assertTrue(service.body().startsWith("{\"name\":\"/numbers/all\",\"links\":[{\"rel\":\"collection\",\"href\":\""
                + app.uri("ords/hr/metadata-catalog/") + "\""), service.body());
        // A path with no matching row in the services table gives 404.
        assertEquals(404, get("metadata-catalog/numbers/none").statusCode());
    }

    @Test
    void metadataOfAnObjectIsAskedOfTheDictionary() throws Exception
    {
        // Exactly one SEVERE message about the missing USER_TAB_COLUMNS must appear, which shows
        // that the object handler asked the dictionary for its columns.
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            assertEquals(500, get("metadata-catalog/emp/item").statusCode());
            assertEquals(1, log.count("'USER_TAB_COLUMNS' does not exist"), String.join("\n", log.messages()));
        }
    }

    @Test
    void openApiCatalogListsModulesAndAsksForTheirHandlers() throws Exception
    {
        // Listing modules succeeds, while one module's document needs a query Derby cannot parse,
        // which is logged once as an error at cursor.
        String catalog = get("open-api-catalog/").body();
        assertTrue(catalog.startsWith("{\"items\":[{\"name\":\"numbers\",\"links\":[{\"rel\":\"canonical\",\"href\":\""
                + app.uri("ords/hr/open-api-catalog/numbers/") + "\""), catalog);
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            assertEquals(500, get("open-api-catalog/numbers/").statusCode());
            assertEquals(1, log.count("Encountered \"cursor\""), String.join("\n", log.messages()));
        }
    }

    /**
     * Every request gets the ords/hr/ prefix and dev's basic credentials, since both catalogs are
     * protected.
     */
    private static HttpResponse<String> get(String path) throws Exception
    {
        return app.send(app.request("ords/hr/" + path).header("Authorization", WebApplication.basic("dev", "secret")));
    }

    /**
     * Name of the Derby database that both the setup SQL and the hr schema use.
     */
    private static final String DATABASE = "catalogs";

    private static WebApplication app;
}
