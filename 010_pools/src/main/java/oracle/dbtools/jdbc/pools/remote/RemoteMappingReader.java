package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the JSON answer of a remote configuration server into a {@link RemoteMapping}.
 */
class RemoteMappingReader
{
    RemoteMappingReader()
    {
        mapper = new ObjectMapper();
        // This skips unknown properties in every class read, including nested ones that lack the
        // ignoreUnknown annotation.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * @throws IOException when the content is not a mapping that names a pool and a mapping rule
     */
    RemoteMapping readMappingResult(InputStream content) throws IOException
    {
        RemoteMapping mapping = mapper.readValue(content, RemoteMapping.class);
        // readValue gives null for JSON null content, which is rejected here like a mapping with
        // parts missing.
        if (mapping == null || mapping.database == null || mapping.database.pool == null || mapping.database.pool.name == null
                || mapping.mappingRule == null || mapping.mappingRule.type == null)
        {
            // The text of a partial mapping is safe to build here, because the toString methods
            // allow null parts.
            throw new IOException("The remote mapping does not name a pool and a mapping rule: " + mapping);
        }
        return mapping;
    }

    private final ObjectMapper mapper;
}
