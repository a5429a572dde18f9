/*
 * Holds one pool entry read from JSON: its name, its settings as a JSON configuration, and a list
 * of hyperlinks.
 */
package oracle.dbtools.jdbc.pools.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.remote.JSONConfiguration;

class Pool {
    @JsonProperty
    String name;
    @JsonProperty
    JSONConfiguration settings;
    @JsonProperty
    List<Hyperlink> links;
}
