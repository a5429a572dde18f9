package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of a remote configuration server to a host mapping request: the database (pool
 * settings, container and schema) that serves the host, and the rule that matches its requests.
 *
 * <pre>
 * {"database": {"pool": {"name": "sales", "settings": {...}}, "container": "PDB1", "schema": "SALES"},
 *  "mappingRule": {"type": "host", "value": "sales.example.com"}}
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class RemoteMapping
{
    @Override
    public String toString()
    {
        return "RemoteMapping [database=" + database + ", mappingRule=" + mappingRule + "]";
    }

    /**
     * The reader requires this, its pool and the pool's name. A mapping without any of them fails
     * to read.
     */
    @JsonProperty
    Database database;

    @JsonProperty
    MappingRule mappingRule;

    /**
     * The database of a remote mapping.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Database
    {
        @Override
        public String toString()
        {
            // Only the pool's name is printed, and a missing pool prints null. The reader puts
            // this text into its error for incomplete mappings.
            return "Database [pool=" + (pool == null ? null : pool.name) + ", container=" + container + ", schema=" + schema + "]";
        }

        /**
         * Neither container nor schema is checked by the reader, so either may be null.
         */
        @JsonProperty
        String container;

        @JsonProperty
        Pool pool;

        @JsonProperty
        String schema;
    }
}
