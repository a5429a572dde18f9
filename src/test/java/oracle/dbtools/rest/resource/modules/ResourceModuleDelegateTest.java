/*
 * Tests a ResourceModuleDelegate made from api.xml. Setup starts the application, opens one
 * emulator connection as HR on the Derby database delegate, and builds a service scope holding it,
 * and every request in the test is bound to that scope. service returns true and writes the
 * response only for a path of the module under the modules-test API; for the other paths tried it
 * returns false. stop closes the connection before the application.
 */
package oracle.dbtools.rest.resource.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * A {@link ResourceModuleDelegate} made as the servlets of the database API make theirs, through
 * {@link ResourceModuleDelegates#using(String...)} of the program's services: it serves the
 * requests its module defines, under the versions of the API that lists the module (the test API
 * of {@code modules/xml/modules-test-api.json}), and leaves the others to its caller.
 */
class ResourceModuleDelegateTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = WebApplication.start(ConfigurationFolder.create().root());
        OracleEmulatorDataSource emulator = new OracleEmulatorDataSource();
        emulator.setURL(ConfigurationFolder.derbyURL("delegate"));
        connection = emulator.getConnection("HR", "hr");
        // The scope extends the application's services with this connection, so anything acquired
        // from it works on this one connection.
        scope = app.services().extend().add(Connection.class, connection, DependencyConstraints.NO_CONSTRAINTS).build();
    }

    @AfterAll
    static void stop() throws Exception
    {
        connection.close();
        app.close();
    }

    @Test
    void servesTheRequestsOfItsModuleOnly() throws Exception
    {
        ResourceModuleDelegate delegate = scope.acquire(ResourceModuleDelegates.class)
            .using("oracle/dbtools/rest/resource/modules/xml/api.xml");

        HttpServletRequest request = request("_/modules-test/latest/api/who");
        SyntheticHttpResponse response = scope.acquire(HttpResponses.class).response(request);
        // true means the delegate handled the request and wrote the module's JSON to the response.
        assertTrue(delegate.service(request, response));
        assertEquals("{\"module\":\"api\"}", new String(response.getBodyStream().readAllBytes(), StandardCharsets.UTF_8));

        // A path the module does not define, and the module path without the API prefix, both
        // return false and are left to the caller.
        assertFalse(delegate.service(request("_/modules-test/latest/api/other"), response));
        assertFalse(delegate.service(request("api/who"), response));
    }

    private static HttpServletRequest request(String path)
    {
        HttpServletRequest request = scope.acquire(HttpRequests.class).request("GET", URI.create("http://localhost/rest/hr/"), path, "");
        return scope.acquire(ServletRequests.class).services(request, scope);
    }

    private static Connection connection;

    private static Services scope;

    private static WebApplication app;
}
