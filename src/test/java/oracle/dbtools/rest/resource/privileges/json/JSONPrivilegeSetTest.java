package oracle.dbtools.rest.resource.privileges.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The privilege an API description of the test class path lists ({@code privileged-api.json}):
 * its pattern {@code /*} protects every path of the versions it is introduced in, under the
 * version number and under {@code latest/} and {@code stable/}, and nothing else.
 */
class JSONPrivilegeSetTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = WebApplication.start(ConfigurationFolder.create().emulatorPool("hr", "jsonPrivilegeSet", "HR")
                .user("dev", "secret", "SQL Developer").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void versionsThePrivilegeIsIntroducedInAreProtected() throws Exception
    {
        // Each spelling of a version that introduces the privilege: an anonymous request gets 401,
        // and dev with SQL Developer gets 200.
        for (String version : new String[] { "19.2.0/", "latest/", "stable/" })
        {
            assertEquals(401, app.get("hr/_/privileged-test/" + version).statusCode(), version);
            assertEquals(200, app.send(app.request("hr/_/privileged-test/" + version)
                    .header("Authorization", WebApplication.basic("dev", "secret"))).statusCode(), version);
        }
        // An earlier version, from before the privilege was introduced, stays open.
        assertEquals(200, app.get("hr/_/privileged-test/19.1.0/").statusCode());
        // The version list itself lies outside the pattern.
        assertEquals(200, app.get("hr/_/privileged-test/").statusCode());
    }

    private static WebApplication app;
}
