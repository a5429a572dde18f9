package oracle.dbtools.conf.remote;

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
        return MAPPER.readValue(new NonClosingStream(content), RemoteConfigurationEndpoint.class);
    }

    /**
     * Leaves closing the stream to the caller.
     */
    private static final class NonClosingStream extends java.io.FilterInputStream
    {
        private NonClosingStream(final InputStream in)
        {
            super(in);
        }

        @Override
        public void close()
        {
            // the caller closes the stream
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
}
