package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JSON document of a remote configuration endpoint:
 * {@code {"name": ..., "settings": {...}, "links": [{"rel": "search", "href": ..., "templated": true}]}}.
 * Unknown properties are ignored.
 */
class RemoteConfigurationReader
{
    RemoteConfigurationReader()
    {
    }

    /**
     * Reads the document in the stream (which is not closed).
     */
    RemoteConfigurationEndpoint readCentralEndpoint(final InputStream content) throws IOException
    {
        // The caller keeps the stream and must close it. Malformed JSON or mismatched types
        // surface as IOException, because Jackson's processing exceptions extend it.
        return MAPPER.readValue(content, RemoteConfigurationEndpoint.class);
    }

    /**
     * Jackson allows a configured ObjectMapper to be shared across threads, so one instance serves
     * every reader.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
}
