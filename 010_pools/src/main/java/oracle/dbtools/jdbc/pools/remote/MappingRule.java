package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a remote mapping matches requests, for example {@code {"type": "host", "value":
 * "sales.example.com"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MappingRule
{
    @Override
    public String toString()
    {
        return "MappingRule [type=" + type + ", value=" + value + "]";
    }

    /**
     * Must be present: the reader rejects a mapping whose rule has no type.
     */
    @JsonProperty
    String type;

    /**
     * May be null; the reader does not check it.
     */
    @JsonProperty
    String value;
}
