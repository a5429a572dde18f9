package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Requests to the PL/SQL gateway of a pool over the Oracle emulator ({@code plsql.gateway.enabled}).
 * Its PL/SQL only an Oracle database runs, so a procedure call ends at Derby's error; what comes
 * before the database answers as it would there.
 */
class ModApexTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // A second pool, "nogateway", uses the same Derby database as "default" but does not set
        // plsql.gateway.enabled.
        app = WebApplication.start(ConfigurationFolder.create()
                .settings("debug.printDebugToScreen", "true")
                .pool("default", "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL("pgwgateway"),
                        "db.username", "HR", "db.password", "hr", "plsql.gateway.enabled", "true")
                .emulatorPool("nogateway", "pgwgateway", "HR")
                .root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void procedureCallReachesTheDatabase() throws Exception
    {
        HttpResponse<String> response = app.get("default/hr.emp_pkg.list?p_id=7");
        // A 500 means the request passed every gateway check and failed only in the database.
        assertEquals(500, response.statusCode());
        // owa.init_cgi_env, the first PL/SQL of every request, refused by Derby
        assertTrue(response.body().contains("INIT FAILED: Syntax error"), response.body());
    }

    @Test
    void crossOriginRequestIsForbidden() throws Exception
    {
        // A request with an Origin from another host is refused with 403 before any PL/SQL runs.
        HttpResponse<String> response = app.send(app.request("default/hr.emp_pkg.list").header("Origin", "http://elsewhere.example"));
        assertEquals(403, response.statusCode());
    }

    @Test
    void onlyGatewayMethodsAreAllowed() throws Exception
    {
        HttpResponse<String> response = app.send(app.request("default/hr.emp_pkg.list").PUT(HttpRequest.BodyPublishers.noBody()));
        assertEquals(405, response.statusCode());
        // The header value is compared as an exact string, so the order and spacing of the methods
        // matter.
        assertEquals("GET, HEAD, OPTIONS, POST", response.headers().firstValue("Allow").orElse(""));
    }

    @Test
    void namesWithForbiddenCharactersAndPoolsWithoutTheGatewayAreNotRun() throws Exception
    {
        // Parentheses in the procedure name are refused with 404, not 403.
        assertEquals(404, app.get("default/hr.emp_pkg.list(1)").statusCode());
        // The %20 decodes to a space, which is also refused.
        assertEquals(404, app.get("default/hr.emp%20list").statusCode());
        // A pool without the gateway gives the same 404 as an unknown path.
        assertEquals(404, app.get("nogateway/hr.emp_pkg.list").statusCode());
    }

    private static WebApplication app;
}
