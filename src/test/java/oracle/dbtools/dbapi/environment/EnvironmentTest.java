/*
 * Checks the environment routes of the database API against one web application started for the
 * class. The application runs over an Oracle installation with two spfiles and one DBCA template.
 * Every request goes through `request`, which prefixes `API` unless the path already starts with
 * it and adds Basic credentials for `dba`. `get` additionally requires a 200 response and parses
 * its body. `links` fetches every self link of an index document, so a listed resource that fails
 * to answer 200 fails the test.
 */
package oracle.dbtools.dbapi.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.OracleInstallation;
import oracle.dbtools.testing.WebApplication;

/**
 * The environment of the database API ({@code /environment/}): its index documents, the Oracle
 * homes and the databases of a home (its {@code dbs/spfile*.ora}), read from a laid out Oracle
 * installation through the running web application.
 */
class EnvironmentTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // `ORCL` enables pluggable databases and `OLD` does not, which `databasesOfAHome` expects
        // to read as `CDB` and `NON_CDB`. The template lets the database POST submit a job.
        oracle = OracleInstallation.create().write("dbs/spfileORCL.ora", "*.db_name=ORCL\n*.enable_pluggable_database=true\n")
                .write("dbs/spfileOLD.ora", "*.db_name=OLD\n").write("assistants/dbca/templates/General_Purpose.dbc", "<DatabaseTemplate/>");
        ConfigurationFolder conf = ConfigurationFolder.create().settings(oracle.settings()).emulatorPool("hr", "environment", "HR")
                .user("dba", "secret", "SQL Administrator");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void indexDocumentsLinkResourcesThatAnswer() throws Exception
    {
        // The lists are compared as strings, so the order of the items matters too.
        assertEquals("[environment/databases/, environment/dbca/, environment/homes/]", links("environment/").toString());
        assertEquals("[environment/dbca/jobs/, environment/dbca/templates/]", links("environment/dbca/").toString());
        assertEquals("[environment/homes/dbhome_1/dbca/jobs/, environment/homes/dbhome_1/dbca/templates/]",
                links("environment/homes/dbhome_1/dbca/").toString());
    }

    @Test
    void oracleHomes() throws Exception
    {
        JsonNode homes = get("environment/homes/").get("items");
        assertEquals(1, homes.size());
        assertEquals("dbhome_1", homes.get(0).get("name").asText());
        assertEquals("19.0.0", homes.get(0).get("version").asText());
        assertTrue(homes.get(0).get("default").asBoolean());
        // The third link of a home, index 2, points back to the homes collection as an absolute
        // URI.
        assertEquals(app.uri(API + "environment/homes/").toString(), get("environment/homes/dbhome_1/").at("/links/2/href").asText());
    }

    @Test
    void databasesOfAHome() throws Exception
    {
        JsonNode databases = get("environment/homes/dbhome_1/databases/").get("items");
        // One database is listed per `spfile*.ora` in `dbs`.
        assertEquals(2, databases.size());
        // Looked up as `orcl` although the spfile names `ORCL`, so the test expects the lookup to
        // ignore case.
        assertEquals("CDB", get("environment/databases/orcl").get("type").asText());
        assertEquals("NON_CDB", get("environment/databases/OLD").get("type").asText());
        // No spfile names `NOPE`, so the lookup returns 404 with a reason.
        HttpResponse<String> missing = app.send(request("environment/databases/NOPE"));
        assertEquals(404, missing.statusCode());
        assertEquals("The database was not found.", WebApplication.reason(missing));
    }

    @Test
    void postingADatabaseSubmitsADBCAJob() throws Exception
    {
        HttpResponse<String> response = app.send(request("environment/databases/")
                .POST(HttpRequest.BodyPublishers.ofString("{\"global_database_name\":\"NEWDB\",\"template_name\":\"General_Purpose.dbc\"}"))
                .header("Content-Type", "application/json"));
        // Answers 202, not the 201 that the jobs route gives.
        assertEquals(202, response.statusCode());
        String job = response.headers().firstValue("Location").orElse("");
        assertTrue(job.startsWith(app.uri(API + "environment/dbca/jobs/").toString()), job);
        // `Location` is absolute. Cutting it at `API` gives a path that `request` passes through
        // without prefixing it again.
        assertEquals(200, app.send(request(job.substring(job.indexOf(API)))).statusCode());
    }

    private static HttpRequest.Builder request(String path)
    {
        // The `startsWith` check lets both relative paths and paths that already start with `API`
        // through.
        return app.request(path.startsWith(API) ? path : API + path).header("Authorization", WebApplication.basic("dba", "secret"));
    }

    private static JsonNode get(String path) throws Exception
    {
        HttpResponse<String> response = app.send(request(path));
        // The response body goes into the failure message.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /**
     * The self links of the items of an index document, relative to the API version, each checked
     * to answer.
     */
    private static List<String> links(String path) throws Exception
    {
        List<String> links = new ArrayList<>();
        // `root` is the absolute URI of `API`, so cutting `root.length()` characters off an
        // absolute href leaves, for example, `environment/dbca/`. Each href is assumed to start
        // with `root`.
        String root = app.uri(API).toString();
        for (JsonNode item : get(path).get("items"))
        {
            String link = item.at("/links/0/href").asText().substring(root.length());
            get(link);
            links.add(link);
        }
        return links;
    }

    /**
     * Latest API version under the pool `hr` that `start` configures.
     */
    private static final String API = "hr/_/db-api/latest/";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static WebApplication app;
    private static OracleInstallation oracle;
}
