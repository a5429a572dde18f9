package oracle.dbtools.rest.resource.modules.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.rest.versioning.APIDescriptionConnectionSchemaTypePatterns;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The static module sets, loaded from the class path: the ordinary, administrator and container
 * administrator modules of an API (the test API {@code modules-test-api.json} listed in the test
 * resources' {@code META-INF/oracle.dbtools.http.versioning.APIDescriptions}), served under each
 * version of the API, and the modules of the {@code META-INF/oracle.dbtools.rest.resource.modules}
 * manifest, served at their own prefix; from requests to the running web application. The routes of
 * the administrator modules need administrator connections.
 */
class StaticModulesTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // No REST enabled schema is needed, because the static modules come from the class path.
        app = WebApplication.start(ConfigurationFolder.create().emulatorPool("hr", "static", "HR").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void apiModulesAnswerUnderEachVersionOfTheirAPI() throws Exception
    {
        // One module from each set, each under a different spelling of the version: the number,
        // latest and stable.
        assertModule("api", "hr/_/modules-test/19.2.0/api/who");
        assertModule("admin", "hr/_/modules-test/latest/admin/who");
        assertModule("cdb", "hr/_/modules-test/stable/cdb/who");
        // API modules answer only under the API's base path and a version.
        assertEquals(404, app.get("hr/api/who").statusCode());
    }

    @Test
    void manifestModulesAnswerAtTheirOwnPrefix() throws Exception
    {
        assertModule("manifest", "hr/_/modules-test-manifest/who");
    }

    @Test
    void administratorModuleRoutesNeedAdministratorConnections() throws Exception
    {
        // These paths start below the pool, without the hr/ prefix that requests carry.
        RoutePatternSet<ConnectionSchemaType> types = app.services().acquire(APIDescriptionConnectionSchemaTypePatterns.class).patterns();
        assertEquals(ConnectionSchemaType.ADMINISTRATOR, types.choose("/_/modules-test/19.2.0/admin/who").target());
        assertEquals(ConnectionSchemaType.CDB_ADMINISTRATOR, types.choose("/_/modules-test/latest/cdb/who").target());
        // Ordinary API modules map to no connection type, so the choice is null.
        assertNull(types.choose("/_/modules-test/latest/api/who"));
    }

    private static void assertModule(String module, String path) throws Exception
    {
        HttpResponse<String> response = app.get(path);
        assertEquals(200, response.statusCode(), response.body());
        // Each module answers with its own name, so the body tells which set served the path.
        assertEquals("{\"module\":\"" + module + "\"}", response.body());
    }

    private static WebApplication app;
}
