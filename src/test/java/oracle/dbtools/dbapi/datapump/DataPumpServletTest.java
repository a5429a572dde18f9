/*
 * Starts the web application once for the class with an emulator pool named hr and a dba user in
 * the SQL Administrator role. It then sends JSON bodies with dba's Basic credentials to the data
 * pump paths of hr's database API. assertReason expects a 400 with an exact reason. Each valid job
 * ends with NOT_STARTED, and GET requests on the jobs collection and on one job answer 500.
 */
package oracle.dbtools.dbapi.datapump;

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
 * Data pump jobs of the database API ({@code /database/datapump/}), from requests to the running
 * web application: the request checks, then the job's script, which reaches the database, where
 * Derby refuses its PL/SQL, and the program answers that the job could not be started. The check of
 * a given directory object reaches the database too, and Derby refuses it.
 */
class DataPumpServletTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder conf = ConfigurationFolder.create().emulatorPool("hr", "datapump", "HR").user("dba", "secret", "SQL Administrator");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void exportScriptReachesTheDatabase() throws Exception
    {
        // SCHEMA mode takes a comma-separated list of schemas in filter.
        assertReason(NOT_STARTED, "export", "{\"job_mode\":\"SCHEMA\",\"filter\":\"HR,SCOTT\"}");
    }

    @Test
    void importScriptReachesTheDatabase() throws Exception
    {
        assertReason(NOT_STARTED, "import", "{\"job_mode\":\"FULL\",\"file_name\":\"HR.DMP\"}");
    }

    @Test
    void jobsCollectionTakesTheOperationAndServesTheModule() throws Exception
    {
        // On the collection path, operation chooses between export and import, and it is checked
        // before anything else.
        assertReason(NOT_STARTED, "jobs/", "{\"operation\":\"EXPORT\",\"job_mode\":\"TABLE\",\"filter\":\"EMP\"}");
        assertReason("The operation property is required.", "jobs/", "{}");
        assertReason("The operation property must be EXPORT or IMPORT.", "jobs/", "{\"operation\":\"COPY\"}");
        // A builder with no method set is sent as GET. Both the list and a single job reach the
        // database.
        for (String path : new String[] { "jobs/", "jobs/HR,JOB1/" })
        {
            HttpResponse<String> response = app.send(request(path));
            assertEquals(500, response.statusCode(), path);
            assertTrue(WebApplication.reason(response).startsWith("The resource refers to a table or view that does not exist."), path);
        }
    }

    @Test
    void requestChecks() throws Exception
    {
        // The NO_DIR check queries the database's directory objects, and with Derby refusing that
        // query the property is reported as naming no directory.
        assertReason("The datapump_dir property does not name an existing directory object.", "export", "{\"datapump_dir\":\"NO_DIR\"}");
        assertReason("The job_mode property must be FULL, SCHEMA, TABLE or TABLESPACE.", "export", "{\"job_mode\":\"DATABASE\"}");
        // 0 threads is refused, and 1 is the lowest value accepted.
        assertReason("The threads property must be at least 1.", "export", "{\"job_mode\":\"FULL\",\"threads\":0}");
        String filter = "The filter property or the metadata filter expressions are not valid for the job mode.";
        // FULL mode takes no filter while SCHEMA mode needs one, so both bodies fail the same
        // check.
        assertReason(filter, "export", "{\"job_mode\":\"FULL\",\"filter\":\"HR\"}");
        assertReason(filter, "export", "{\"job_mode\":\"SCHEMA\"}");
        assertReason("The file_name property is required.", "import", "{\"job_mode\":\"FULL\"}");
        // A string where threads expects a number is reported the same way as malformed JSON.
        assertReason("The request body is not valid JSON or has a property of the wrong type.", "export", "{\"threads\":\"many\"}");
    }

    private static void assertReason(String reason, String path, String json) throws Exception
    {
        // Reasons are compared exactly, and the body is passed as the assertion message so that a
        // failure shows which request caused it.
        HttpResponse<String> response = app.send(request(path).POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json"));
        assertEquals(400, response.statusCode(), json);
        assertEquals(reason, WebApplication.reason(response), json);
    }

    private static HttpRequest.Builder request(String path)
    {
        // Every request carries dba's Basic credentials, and only the part after datapump/
        // changes.
        return app.request("hr/_/db-api/latest/database/datapump/" + path).header("Authorization", WebApplication.basic("dba", "secret"));
    }

    private static final String NOT_STARTED = "The data pump job could not be started with the given properties.";
    private static WebApplication app;
}
