/*
 * Reads the shipped database API under hr/_/db-api/ from a running web application on a plain
 * emulator pool and parses the responses with Jackson. json fetches a path under that base,
 * asserts 200 and parses the body. uri builds expected absolute links from the app, so the
 * comparisons hold on any host or port. The tests check the two-entry version list and its
 * neighbour links, a version page and a metadata catalog, that latest/ and stable/ serve the
 * 19.2.0 OpenAPI document under their own URLs, and that unknown versions or documents give 404.
 */
package oracle.dbtools.rest.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The versions of the database API the program ships ({@code db-api.json}, base path
 * {@code _/db-api/}, from 19.1.0): the version list, a version's page, its metadata catalog and
 * the OpenAPI document it lists, under the version number and under {@code latest/} and
 * {@code stable/}.
 */
class APIDescriptionDispatcherTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // No user is configured, so every request here goes out without credentials.
        app = WebApplication.start(ConfigurationFolder.create().emulatorPool("hr", "apiDescriptions", "HR").root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void versionListGivesEachVersionWithItsLifecycleAndNeighbours() throws Exception
    {
        JsonNode list = json("");
        // The items run newest first: 19.2.0 at index 0, then 19.1.0.
        assertEquals(2, list.get("items").size());
        JsonNode latest = list.get("items").get(0);
        assertEquals("19.2.0", latest.get("version").asText());
        assertTrue(latest.get("isLatest").asBoolean());
        // at takes a JSON Pointer; a missing node gives MissingNode, whose asText is empty, so a
        // wrong shape fails the comparison instead of throwing.
        assertEquals(uri("19.2.0/metadata-catalog/"), latest.at("/catalog/links/0/href").asText());
        // links/1 is the neighbour link: predecessor on the newest entry, successor on the
        // deprecated one.
        assertEquals(uri("19.1.0/"), latest.at("/links/1/href").asText());
        assertEquals("predecessor-version", latest.at("/links/1/rel").asText());
        JsonNode deprecated = list.get("items").get(1);
        assertEquals("19.1.0", deprecated.get("version").asText());
        assertEquals("deprecated", deprecated.get("lifecycle").asText());
        assertEquals("2021-06-01T00:00:00Z", deprecated.get("terminationDate").asText());
        assertEquals("successor-version", deprecated.at("/links/1/rel").asText());
        assertEquals(uri("19.2.0/"), deprecated.at("/links/1/href").asText());
        // The list's own links/1 points at the newest version, 19.2.0/.
        assertEquals(uri("19.2.0/"), list.at("/links/1/href").asText());
    }

    @Test
    void versionPageAndMetadataCatalogLinkTheVersion() throws Exception
    {
        // A deprecated version is still served at its own number.
        JsonNode version = json("19.1.0/");
        assertEquals(uri("19.1.0/"), version.at("/links/0/href").asText());
        assertEquals(uri("19.1.0/metadata-catalog/"), version.at("/links/1/href").asText());
        JsonNode catalog = json("19.2.0/metadata-catalog/");
        assertEquals("openapi.json", catalog.at("/items/0/name").asText());
        assertEquals(uri("19.2.0/metadata-catalog/openapi.json"), catalog.at("/items/0/links/0/href").asText());
        // The media type carries a version parameter, so the Content-Type check below compares
        // only the prefix.
        assertEquals("application/vnd.oai.openapi+json;version=3.0", catalog.at("/items/0/links/0/mediaType").asText());
        assertEquals(uri("19.2.0/"), catalog.at("/links/1/href").asText());
    }

    @Test
    void latestAndStableAreTheLatestVersion() throws Exception
    {
        for (String alias : new String[] { "latest/", "stable/" })
        {
            // Uses app.get rather than json, since json would prefix nothing more but would assert
            // 200; here the header is checked as well.
            HttpResponse<String> response = app.get("hr/_/db-api/" + alias + "metadata-catalog/openapi.json");
            assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.oai.openapi+json"));
            JsonNode document = new ObjectMapper().readTree(response.body());
            assertEquals("19.2.0", document.at("/info/version").asText());
            // The server URL keeps the alias, e.g. .../db-api/latest/, and is not rewritten to
            // 19.2.0/.
            assertEquals(uri(alias), document.at("/servers/0/url").asText());
            // The alias page's catalog link also stays under the alias.
            assertEquals(uri(alias + "metadata-catalog/"), json(alias).at("/links/1/href").asText());
        }
        // The older version still serves its own document, with info.version 19.1.0.
        assertEquals("19.1.0", json("19.1.0/metadata-catalog/openapi.json").at("/info/version").asText());
        // Any status other than 404 passes: the route only has to exist under latest/.
        assertNotEquals(404, app.get("hr/_/db-api/latest/environment/").statusCode());
    }

    @Test
    void unknownVersionOrDocumentIsNotFound() throws Exception
    {
        // One version above the newest and one below the oldest listed, and both are unknown.
        assertEquals(404, app.get("hr/_/db-api/19.3.0/").statusCode());
        assertEquals(404, app.get("hr/_/db-api/18.4.0/").statusCode());
        // The catalog lists only openapi.json, so other document names are not found.
        assertEquals(404, app.get("hr/_/db-api/19.2.0/metadata-catalog/swagger.json").statusCode());
    }

    private static JsonNode json(String path) throws Exception
    {
        HttpResponse<String> response = app.get("hr/_/db-api/" + path);
        // The path serves as the failure message, so a wrong status names the request.
        assertEquals(200, response.statusCode(), path);
        return new ObjectMapper().readTree(response.body());
    }

    private static String uri(String path)
    {
        // Returns a string, so it compares directly with asText values.
        return app.uri("hr/_/db-api/" + path).toString();
    }

    private static WebApplication app;
}
