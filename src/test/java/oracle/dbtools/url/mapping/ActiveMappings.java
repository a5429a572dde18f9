package oracle.dbtools.url.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.testing.WebApplication;

/**
 * Reads the URL mappings cache of a running web application through {@code /_/url/mappings/}.
 */
public final class ActiveMappings
{
    private ActiveMappings()
    {
    }

    /**
     * @return the target of each cached mapping by its pattern, e.g. {@code "/hr/*" -> "hr"}
     */
    public static Map<String, String> of(WebApplication app, String user, String password) throws Exception
    {
        HttpResponse<String> response = app.send(app.request("_/url/mappings/").header("Authorization", WebApplication.basic(user, password)));
        // Fails the test, showing the body, unless the answer is 200.
        assertEquals(200, response.statusCode(), response.body());
        Map<String, String> mappings = new LinkedHashMap<>();
        // A missing array iterates nothing, giving an empty map. Missing fields give "", and a
        // repeated pattern keeps its last target.
        for (JsonNode mapping : new ObjectMapper().readTree(response.body()).path("active-mappings"))
        {
            mappings.put(mapping.path("pattern").asText(), mapping.path("target").asText());
        }
        return mappings;
    }
}
