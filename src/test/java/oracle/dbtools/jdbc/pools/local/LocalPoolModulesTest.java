/*
 * Builds a configuration with two emulator pools. hr holds a valid module named good and a module
 * file whose XML stops partway through. guarded holds the same good module plus a privilege file
 * for it whose JSON is never closed. Requests then show that the broken file does not stop hr's
 * good module from answering, and that guarded's modules give a server error instead of being
 * served.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The modules of a local pool, read from the module XML files in the pool's
 * {@code metadata/modules/} folder; from requests to the running web application.
 */
class LocalPoolModulesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // One GET handler returns a single row as a JSON object, expected back as
        // {"hello":"world"}.
        String good = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\""
                + " name=\"good\" uri-prefix=\"/good/\"><template uri-template=\"hello\"><handler method=\"GET\""
                + " source-type=\"json/query;type=single\"><source>select 'world' hello from dual</source></handler>"
                + "</template></module>";
        ConfigurationFolder conf = ConfigurationFolder.create().emulatorPool("hr", "poolmodules", "HR")
            .write("jdbc/hr/metadata/modules/good.xml", good)
            .emulatorPool("guarded", "poolmodules", "HR")
            .write("jdbc/guarded/metadata/modules/good.xml", good)
            .write("jdbc/guarded/metadata/privileges/good.json", "{\"name\": \"good\", \"roles\": [\"SQL Developer\"],"
                + " \"patterns\": [\"/good/*\"]")
            .write("jdbc/hr/metadata/modules/broken.xml", "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\""
                + " name=\"broken\" uri-prefix=\"/broken/\"><template uri-template=\"hello\">");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void badModuleXMLIsSkippedAndTheOtherModulesAnswer() throws Exception
    {
        HttpResponse<String> response = app.get("hr/good/hello");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("{\"hello\":\"world\"}", response.body());
        // The broken module's prefix is not mapped at all.
        assertEquals(404, app.get("hr/broken/hello").statusCode());
    }

    @Test
    void modulesOfAPoolWhosePrivilegeCannotBeReadAreNotServed() throws Exception
    {
        // The pool answers 500 rather than serving the module without its privilege.
        assertEquals(500, app.get("guarded/good/hello").statusCode());
    }

    private static WebApplication app;
}
