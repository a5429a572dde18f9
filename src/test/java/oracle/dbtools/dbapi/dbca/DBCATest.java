/*
 * Drives the DBCA job and template routes of the database API over HTTP. One web application is
 * started for the whole class, over an Oracle installation that holds one `.dbc` template and one
 * file that is not a template. Tests submit jobs with `post`, find the new job with `jobId`, and
 * poll it with `finished` until its status is `COMPLETED`, so no job is left running for the next
 * test. Job files are checked on disk under `jobs()`, and every request except the unauthenticated
 * one carries the Basic credentials in `AUTH`.
 */
package oracle.dbtools.dbapi.dbca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.OracleInstallation;
import oracle.dbtools.testing.WebApplication;

/**
 * DBCA jobs and templates of the database API ({@code /environment/dbca/jobs/},
 * {@code /environment/dbca/templates/} and the same under {@code /environment/homes/:homeName/}),
 * from requests to the running web application over a laid out Oracle home: a job runs the
 * stand-in {@code dbca}, and its status, log and removal are read back.
 */
class DBCATest
{
    @BeforeAll
    static void start() throws Exception
    {
        // `notes.txt` is written beside the template so that `templatesAreListedAndRead` can check
        // it is neither listed nor served.
        oracle = OracleInstallation.create().write("assistants/dbca/templates/General_Purpose.dbc", TEMPLATE)
                .write("assistants/dbca/templates/notes.txt", "not a template");
        // The pool name `hr` is the first segment of every request path used here, and `dba` is
        // the user that `AUTH` encodes.
        ConfigurationFolder conf = ConfigurationFolder.create().settings(oracle.settings()).emulatorPool("hr", "dbcajobs", "HR")
                .user("dba", "secret", "SQL Administrator");
        // A single application serves all tests; `stop` closes it after the last one.
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void createJobRunsDBCAAndReportsItsStatusAndLog() throws Exception
    {
        assertEquals(201, post(JOBS, CREATE).statusCode());
        // Waiting for completion first ensures the job's log and `runDBCA.sh` exist before they
        // are read.
        JsonNode job = finished(jobId());
        assertEquals("CREATE", job.at("/request/operation").asText());
        assertEquals("PDB1", job.at("/request/container_configuration/pdb_name").asText());
        // `CREATE` does send `sys_user_password`, so its absence here means the echoed request
        // leaves it out.
        assertTrue(job.at("/request/sys_user_password").isMissingNode(), job.toString());
        assertTrue(job.at("/dbca_log").toString().contains("NEWDB.log"), job.toString());
        // `runDBCA.sh` sits in a folder named by the job id. `jobId()` still gives the same job,
        // since no other job was posted in between.
        String runDBCA = new String(Files.readAllBytes(jobs().resolve(jobId()).resolve("runDBCA.sh")));
        // Each argument is quoted separately in the script, so the checks match quoted pairs such
        // as `"-gdbname" "NEWDB"`.
        assertTrue(runDBCA.contains("\"-createDatabase\" \"-templateName\" \"General_Purpose.dbc\" \"-gdbname\" \"NEWDB\""), runDBCA);
        // `CREATE`'s `container_configuration` (`number_of_pdbs` 1, `pdb_name` PDB1) becomes
        // `-createAsContainerDatabase true -numberofPDBs 1 -pdbName PDB1`.
        assertTrue(runDBCA.contains("\"-createAsContainerDatabase\" \"true\" \"-numberofPDBs\" \"1\" \"-pdbName\" \"PDB1\""), runDBCA);

        HttpResponse<String> log = get(JOBS + jobId() + "/log");
        assertEquals(200, log.statusCode());
        // The body is trimmed so that a trailing line break does not matter. The 3 counts the sys,
        // system and PDB administrator passwords in `CREATE`.
        assertEquals("-createDatabase NEWDB with 3 passwords: done", log.body().trim());
    }

    @Test
    void createdJobIsSentBackWithItsLocation() throws Exception
    {
        HttpResponse<String> created = post(JOBS, CREATE);
        assertEquals(201, created.statusCode());
        // The 201 response body is the job itself.
        JsonNode job = JSON.readTree(created.body());
        assertEquals("NEWDB", job.at("/request/global_database_name").asText(), created.body());
        String location = created.headers().firstValue("Location").orElse("");
        assertEquals(job.at("/links/0/href").asText(), location);
        // `Location` is an absolute URI under the jobs collection and ends with a slash.
        assertTrue(location.startsWith(app.uri(JOBS).toString()) && location.endsWith("/"), location);
        assertTrue(created.headers().firstValue("X-ORDS-FORWARD").isEmpty(), created.headers().toString());
        // Cutting the jobs prefix and the trailing slash off `Location` leaves the id, for example
        // `.../dbca/jobs/ID/` gives `ID`. Waiting for it keeps the job from running into later
        // tests.
        finished(location.substring(app.uri(JOBS).toString().length(), location.length() - 1));
    }

    @Test
    void deleteJobOfANamedHomeIsListedAndRemoved() throws Exception
    {
        // This path uses the stable version and the named home `dbhome_1`, while `JOBS` uses the
        // latest version and no home name.
        String homeJobs = "hr/_/db-api/stable/environment/homes/dbhome_1/dbca/jobs/";
        assertEquals(201, post(homeJobs, "{\"operation\":\"DELETE\",\"global_database_name\":\"OLDDB\",\"username\":\"sys\",\"password\":\"pw\"}").statusCode());
        // `jobId` reads the list at `JOBS`, yet it finds the job posted through `homeJobs`; the
        // test relies on both paths reaching the same home's jobs.
        String id = jobId();
        assertEquals("DELETE", finished(id).at("/request/operation").asText());
        JsonNode list = JSON.readTree(get(homeJobs).body());
        // Items listed under the named home keep its path in their absolute links, so the list
        // must contain `homeJobs + id + "/"`.
        assertTrue(list.get("items").toString().contains(homeJobs + id + "/"), list.toString());

        assertEquals(204, app.send(app.request(homeJobs + id + "/").DELETE().header("Authorization", AUTH)).statusCode());
        // Once the job is removed through the named home, it is also gone from the unnamed-home
        // path.
        assertEquals(404, get(JOBS + id + "/").statusCode());
    }

    @Test
    void runningJobsLockGives503() throws Exception
    {
        // The test relies on a job not finishing while `dbca.hold` exists in the Oracle home, so
        // the first job is still running when the second is posted.
        Path hold = oracle.home().resolve("dbca.hold");
        Files.createFile(hold);
        try
        {
            assertEquals(201, post(JOBS, CREATE).statusCode());
            Path lock = jobs().resolve("dbca.lck");
            // Waits up to 100 × 50 ms = 5 s for the running job's `dbca.lck`. If the lock never
            // appears, the loop just ends and the 503 assertion fails.
            for (int i = 0; i < 100 && !Files.exists(lock); i++)
            {
                Thread.sleep(50);
            }
            HttpResponse<String> refused = post(JOBS, CREATE);
            assertEquals(503, refused.statusCode());
            assertEquals("A DBCA job is already running for this Oracle home, try again when it has finished.", WebApplication.reason(refused));
        }
        finally
        {
            // Deleting the hold in `finally` lets the job finish even when an assertion failed.
            Files.delete(hold);
        }
        // The refused post made no job, so the newest job is the first one. Waiting for it clears
        // the lock for later tests.
        finished(jobId());
    }

    @Test
    void requestErrors() throws Exception
    {
        assertEquals("The operation property is required.", WebApplication.reason(post(JOBS, "{}")));
        // An unknown operation is rejected as a body that fails to bind, not as a missing
        // property.
        assertEquals("The request body is not valid JSON or has a property of the wrong type.",
                WebApplication.reason(post(JOBS, "{\"operation\":\"UPGRADE\"}")));
        HttpResponse<String> invalid = post(JOBS, "{\"operation\":\"CREATE\",\"template_name\":\"x.dbc\"}");
        assertEquals(400, invalid.statusCode());
        assertEquals("The global_database_name property is required.", WebApplication.reason(invalid));
        // Same body and credentials as `post`, but without `Content-Type`, so the request is
        // refused with 415.
        assertEquals(415, app.send(app.request(JOBS).POST(HttpRequest.BodyPublishers.ofString(CREATE)).header("Authorization", AUTH)).statusCode());
        assertEquals(404, get(JOBS + "nosuchjob/").statusCode());
        assertEquals("The Oracle home nohome was not found.", WebApplication.reason(get("hr/_/db-api/stable/environment/homes/nohome/dbca/jobs/")));
        // `app.get` sends no Authorization header, so the request is refused with 401.
        assertEquals(401, app.get(JOBS).statusCode());
    }

    @Test
    void templatesAreListedAndRead() throws Exception
    {
        String templates = "hr/_/db-api/latest/environment/homes/dbhome_1/dbca/templates/";
        JsonNode items = JSON.readTree(get(templates).body()).get("items");
        // Only one item is listed even though `notes.txt` is in the same folder.
        assertEquals(1, items.size(), items.toString());
        assertEquals("General_Purpose.dbc", items.get(0).get("filename").asText());
        // `TEMPLATE` is ASCII, so its character count equals the byte size reported.
        assertEquals(TEMPLATE.length(), items.get(0).get("size").asInt());
        // The template is read through the unnamed-home path of the API but listed through the
        // named one.
        HttpResponse<String> template = get("hr/_/db-api/latest/environment/dbca/templates/General_Purpose.dbc");
        assertEquals(200, template.statusCode());
        assertEquals(TEMPLATE, template.body());
        assertEquals(404, get(templates + "notes.txt").statusCode());
    }

    /**
     * The newest job of the home.
     */
    private static String jobId() throws Exception
    {
        // Needs at least one job in the list. The first item is taken as the newest.
        JsonNode items = JSON.readTree(get(JOBS).body()).get("items");
        String self = items.get(0).at("/links/0/href").asText();
        // Self links end with a slash, so searching back from `length - 2` finds the slash before
        // the id, for example `.../jobs/abc/` gives `abc`.
        return self.substring(self.lastIndexOf('/', self.length() - 2) + 1, self.length() - 1);
    }

    /**
     * Waits for the job to complete.
     */
    private static JsonNode finished(String id) throws Exception
    {
        JsonNode job = null;
        // Polls up to 200 × 50 ms = 10 s. Every poll must answer 200, and the last job read goes
        // into the failure message.
        for (int i = 0; i < 200; i++)
        {
            HttpResponse<String> response = get(JOBS + id + "/");
            assertEquals(200, response.statusCode(), response.body());
            job = JSON.readTree(response.body());
            if ("COMPLETED".equals(job.get("status").asText()))
            {
                return job;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The job did not complete: " + job);
    }

    private static Path jobs()
    {
        // Job folders are kept per home, here `dbhome_1`, under `oradata/jobs` of the Oracle base.
        return oracle.base().resolve("oradata/jobs/dbhome_1");
    }

    private static HttpResponse<String> get(String path) throws Exception
    {
        return app.send(app.request(path).header("Authorization", AUTH));
    }

    private static HttpResponse<String> post(String path, String json) throws Exception
    {
        // Sends JSON with its content type. `requestErrors` builds the same request without that
        // header to get 415.
        return app.send(app.request(path).POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json")
                .header("Authorization", AUTH));
    }

    private static final String AUTH = WebApplication.basic("dba", "secret");
    /**
     * Carries three passwords, which the job log counts, plus a single-PDB container
     * configuration.
     */
    private static final String CREATE = "{\"operation\":\"CREATE\",\"global_database_name\":\"NEWDB\",\"template_name\":\"General_Purpose.dbc\","
            + "\"sys_user_password\":\"s\",\"system_user_password\":\"s\",\"container_configuration\":{\"number_of_pdbs\":1,"
            + "\"pdb_name\":\"PDB1\",\"pdb_administrator_password\":\"p\"}}";
    /**
     * Written as the only `.dbc` template; its size and body are compared with what the API
     * returns.
     */
    private static final String TEMPLATE = "<DatabaseTemplate name=\"General Purpose\"/>";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Latest API version with no home name in the path.
     */
    private static final String JOBS = "hr/_/db-api/latest/environment/dbca/jobs/";
    private static WebApplication app;
    private static OracleInstallation oracle;
}
