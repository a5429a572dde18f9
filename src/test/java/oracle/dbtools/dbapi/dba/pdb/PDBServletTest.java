/*
 * Starts the web application once with a pool named cdb and a dba user. The pool connects as SYS
 * to Derby through the emulator, with container=CDB$ROOT added to the URL. assertJob sends each
 * operation twice. The first time, with getScript true, it expects the exact generated statement
 * text and no binds. The second time it runs the operation and expects a 200 whose first item
 * reports Derby's syntax error at PLUGGABLE. assertReason expects a 400 with an exact reason.
 * Operations on one database use the PDB1/ path, while create and plug use the collection.
 */
package oracle.dbtools.dbapi.dba.pdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The pluggable database operations of the database API ({@code /database/pdbs/}), from requests
 * to the running web application over a pool of the emulator acting as a container database: with
 * {@code getScript} each answers the statements it generates; without, the statements reach the
 * database, where Derby refuses them and the REST SQL response reports its error. Then the checks
 * of the request properties.
 */
class PDBServletTest
{
    @BeforeAll
    static void start() throws Exception
    {
        ConfigurationFolder conf = ConfigurationFolder.create()
                .pool("cdb", "jdbc.connectionFactory", "emulator", "db.customURL", ConfigurationFolder.derbyURL("pdbs") + ";container=CDB$ROOT",
                        "db.username", "SYS", "db.password", "sys")
                .user("dba", "secret", "SQL Administrator");
        app = WebApplication.start(conf.root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void create() throws Exception
    {
        // The password is quoted as an identifier, the sizes are copied in, and the conversion
        // pair gains a space after its comma in FILE_NAME_CONVERT.
        assertJob("POST", "", "\"method\":\"CREATE\",\"pdb_name\":\"PDB2\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"W3lcome\","
                + "\"fileNameConversions\":\"('/pdbseed/','/pdb2/')\",\"totalSize\":\"2G\",\"tempSize\":\"500M\"",
                "CREATE PLUGGABLE DATABASE PDB2 ADMIN USER pdbadmin IDENTIFIED BY \"W3lcome\" STORAGE (MAXSIZE 2G MAX_SHARED_TEMP_SIZE 500M)"
                        + " FILE_NAME_CONVERT = ('/pdbseed/', '/pdb2/')");
    }

    @Test
    void cloneAPluggableDatabase() throws Exception
    {
        // The source database comes from the path, PDB1. Here STORAGE UNLIMITED comes before
        // FILE_NAME_CONVERT, while plug puts it last.
        assertJob("POST", "PDB1/", "\"method\":\"CLONE\",\"clonePDBName\":\"PDB3\",\"fileNameConversions\":\"NONE\",\"unlimitedStorage\":true",
                "CREATE PLUGGABLE DATABASE PDB3 FROM PDB1 STORAGE UNLIMITED FILE_NAME_CONVERT = NONE");
    }

    @Test
    void plug() throws Exception
    {
        assertJob("POST", "", "\"method\":\"PLUG\",\"pdb_name\":\"PDB4\",\"xmlFileName\":\"/u01/pdb4.xml\",\"sourceFileNameConversions\":\"NONE\","
                + "\"copyAction\":\"NOCOPY\",\"fileNameConversions\":\"NONE\",\"unlimitedStorage\":true",
                "CREATE PLUGGABLE DATABASE PDB4 USING '/u01/pdb4.xml' SOURCE_FILE_NAME_CONVERT = NONE NOCOPY FILE_NAME_CONVERT = NONE STORAGE UNLIMITED");
    }

    @Test
    void unplug() throws Exception
    {
        // Unplugging is two statements joined by a semicolon and a newline, and the database is
        // closed before it is unplugged.
        assertJob("POST", "PDB1/", "\"method\":\"UNPLUG\",\"xmlFileName\":\"/u01/pdb1.xml\"",
                "ALTER PLUGGABLE DATABASE PDB1 CLOSE IMMEDIATE;\nALTER PLUGGABLE DATABASE PDB1 UNPLUG INTO '/u01/pdb1.xml'");
    }

    @Test
    void drop() throws Exception
    {
        // DELETE takes its option from the action query parameter and has no properties, so the
        // two bodies are {"getScript":true} and {}.
        assertJob("DELETE", "PDB1/?action=INCLUDING", "", "DROP PLUGGABLE DATABASE PDB1 INCLUDING DATAFILES");
    }

    @Test
    void changeState() throws Exception
    {
        // The status path combines state and modifyOption into one ALTER statement.
        assertJob("POST", "PDB1/status", "\"state\":\"OPEN\",\"modifyOption\":\"READ WRITE\"", "ALTER PLUGGABLE DATABASE PDB1 OPEN READ WRITE");
    }

    @Test
    void queriesOfTheModuleReachTheDatabase() throws Exception
    {
        // The collection, one database and its status are each sent as GET and fail in the
        // database.
        for (String path : new String[] { "", "PDB1/", "PDB1/status" })
        {
            HttpResponse<String> response = app.send(request(path));
            assertEquals(500, response.statusCode(), path);
            assertTrue(WebApplication.reason(response).contains("Encountered: \"$\""), WebApplication.reason(response));
        }
    }

    @Test
    void requiredProperties() throws Exception
    {
        // CREATE without adminName fails on that property.
        assertReason("The adminName property is required.", "POST", "", "{\"method\":\"CREATE\",\"pdb_name\":\"PDB2\"}");
        // With unlimitedStorage absent and no sizes, the storage check is what fails.
        assertReason("The totalSize and tempSize properties are required unless unlimitedStorage is true, and must be sizes such as 500M or 2G.",
                "POST", "", "{\"method\":\"CREATE\",\"pdb_name\":\"PDB2\",\"adminName\":\"a\",\"adminPwd\":\"p\",\"fileNameConversions\":\"NONE\"}");
        assertReason("The clonePDBName property is required.", "POST", "PDB1/", "{\"method\":\"CLONE\"}");
        assertReason("The sourceFileNameConversions property is required.", "POST", "", "{\"method\":\"PLUG\",\"pdb_name\":\"P\",\"xmlFileName\":\"p.xml\"}");
        assertReason("The xmlFileName property is required.", "POST", "PDB1/", "{\"method\":\"UNPLUG\"}");
        assertReason("The state property is required.", "POST", "PDB1/status", "{\"modifyOption\":\"NORMAL\"}");
        assertReason("The method property is required.", "POST", "", "{}");
        // CLONE on the collection path is refused, because which methods are allowed depends on
        // whether the path names a database.
        assertReason("The method property must be CREATE or PLUG for the pluggable database collection, and CLONE or UNPLUG for a pluggable database.",
                "POST", "", "{\"method\":\"CLONE\",\"pdb_name\":\"PDB1\"}");
    }

    @Test
    void invalidValues() throws Exception
    {
        // The prefix leaves the JSON object open, and each case closes it with its own properties.
        // unlimitedStorage true lets the cases skip the size check.
        String create = "{\"method\":\"CREATE\",\"unlimitedStorage\":true,";
        // A name that starts with a digit, a password containing a single quote and an admin name
        // containing a double quote are each refused with a 400 and an empty reason.
        assertReason("", "POST", "", create + "\"pdb_name\":\"2PDB\",\"adminName\":\"a\",\"adminPwd\":\"p\",\"fileNameConversions\":\"NONE\"}");
        assertReason("", "POST", "", create + "\"pdb_name\":\"PDB2\",\"adminName\":\"a\",\"adminPwd\":\"p'\",\"fileNameConversions\":\"NONE\"}");
        assertReason("", "POST", "", create + "\"pdb_name\":\"PDB2\",\"adminName\":\"a\\\"\",\"adminPwd\":\"p\",\"fileNameConversions\":\"NONE\"}");
        // An empty adminName gets the general value message, not the required-property one.
        assertReason("A value is required.", "POST", "", create + "\"pdb_name\":\"PDB2\",\"adminName\":\"\",\"adminPwd\":\"p\",\"fileNameConversions\":\"NONE\"}");
        // A single path is not a pair.
        assertReason("The fileNameConversions property must be NONE or a list of quoted pairs such as ('/old/','/new/').", "POST", "",
                create + "\"pdb_name\":\"PDB2\",\"adminName\":\"a\",\"adminPwd\":\"p\",\"fileNameConversions\":\"('/a/')\"}");
        // READ WRITE is refused when it is given with CLOSE.
        assertReason("The modifyOption property does not apply to the requested state.", "POST", "PDB1/status",
                "{\"state\":\"CLOSE\",\"modifyOption\":\"READ WRITE\"}");
    }

    @Test
    void accessAndContentType() throws Exception
    {
        // A POST without a Content-Type header gets 415 even though it carries credentials.
        assertEquals(415, app.send(request("").POST(HttpRequest.BodyPublishers.ofString("{}"))).statusCode());
        // app.request skips request(), so there is no Authorization header and the answer is 401.
        assertEquals(401, app.send(app.request(PDBS).POST(HttpRequest.BodyPublishers.ofString("{}")).header("Content-Type", "application/json"))
                .statusCode());
    }

    /**
     * Asks for the script of the operation, then runs it.
     */
    private static void assertJob(String method, String path, String properties, String statements) throws Exception
    {
        // properties holds JSON members without braces, and an empty string leaves only getScript.
        String script = "{\"getScript\":true" + (properties.isEmpty() ? "" : "," + properties) + "}";
        HttpResponse<String> response = send(method, path, script);
        assertEquals(200, response.statusCode(), response.body());
        JsonNode generated = JSON.readTree(response.body());
        assertEquals(statements, generated.get("statementText").asText());
        // Values are written into the statement text instead of being bound.
        assertEquals(0, generated.get("binds").size());

        // Sending the same members without getScript runs the script.
        response = send(method, path, "{" + properties + "}");
        assertEquals(200, response.statusCode(), response.body());
        // The JSON pointer selects the first item of the REST SQL response.
        JsonNode result = JSON.readTree(response.body()).at("/items/0");
        // The statement fails on PLUGGABLE, and errorCode and errorDetails describe that failure.
        assertEquals(30000, result.get("errorCode").asInt(), response.body());
        assertTrue(result.get("errorDetails").asText().startsWith("Syntax error: Encountered \"PLUGGABLE\""), response.body());
    }

    private static void assertReason(String reason, String method, String path, String json) throws Exception
    {
        HttpResponse<String> response = send(method, path, json);
        assertEquals(400, response.statusCode(), json);
        assertEquals(reason, WebApplication.reason(response), json);
    }

    private static HttpRequest.Builder request(String path)
    {
        return app.request(PDBS + path).header("Authorization", WebApplication.basic("dba", "secret"));
    }

    private static HttpResponse<String> send(String method, String path, String json) throws Exception
    {
        // Every request sent through here declares JSON and carries dba's credentials, and it uses
        // the given method even when that method is DELETE.
        return app.send(request(path).method(method, HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json"));
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The path starts with the pool name cdb, which matches the pool created in start.
     */
    private static final String PDBS = "cdb/_/db-api/stable/database/pdbs/";
    private static WebApplication app;
}
