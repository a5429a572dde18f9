/*
 * Tests the PL/SQL web agent through a pool named hr on database oracleWebAgent as HR, with two
 * module XML files copied from the class path into the pool's modules folder. Each case sends one
 * request and checks the HTTP status. It also checks that the captured log holds exactly one Derby
 * syntax error, which shows that the agent's PL/SQL reached the database.
 */
package oracle.dbtools.rest.owa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The PL/SQL web agent in a pool's modules: a {@code plsql/block} handler runs in a session the
 * agent prepares, and a module's pre-hook function is called through the agent before its
 * handlers. The agent's PL/SQL reaches Derby, which refuses it.
 */
class OracleWebAgentTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = WebApplication.start(ConfigurationFolder.create().settings("debug.printDebugToScreen", "false")
                .emulatorPool("hr", "oracleWebAgent", "HR")
                .resource("jdbc/hr/metadata/modules/pages.xml", "/oracle/dbtools/rest/owa/pages.xml")
                .resource("jdbc/hr/metadata/modules/guarded.xml", "/oracle/dbtools/rest/owa/guarded.xml").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void plsqlBlockRunsAfterTheAgentSetsUpTheSession() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.SEVERE))
        {
            // Derby fails on the SQL, so the handler answers 500 and the log holds exactly one
            // error at "nm".
            HttpResponse<String> response = app.get("hr/pages/hello");
            assertEquals(500, response.statusCode());
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"nm\" at line 2"), String.join("\n", log.messages()));
        }
    }

    @Test
    void preHookThatFailsRefusesTheRequest() throws Exception
    {
        // The log is captured from FINE up, so the error counted here need not be logged at
        // SEVERE.
        try (CapturedLog log = CapturedLog.open(Level.FINE))
        {
            HttpResponse<String> response = app.get("hr/guarded/one");
            // A failing pre-hook refuses the request with 403 and a message, unlike the 500 a
            // failing handler gives.
            assertEquals(403, response.statusCode());
            assertTrue(response.body().contains("The pre-hook of the resource failed."), response.body());
            // Exactly one syntax error at the start of a begin block shows the pre-hook's call
            // reached the database once.
            assertEquals(1, log.count("ERROR 42X01: Syntax error: Encountered \"begin\" at line 1, column 1."),
                    String.join("\n", log.messages()));
        }
    }

    private static WebApplication app;
}
