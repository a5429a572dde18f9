/*
 * Jackson target for the configuration server's JSON reply, holding its name, settings and links.
 * RemoteConfiguration reads the settings through conf and the search link through searchLink.
 */
package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.plugin.api.conf.Configuration;

class RemoteConfigurationEndpoint {

	@JsonProperty
	String name;
	
	@JsonProperty
	JSONConfiguration settings;

	@JsonProperty
	List<Hyperlink> links;	
	
	/**
	 * Picks the first link whose rel is search.
	 */
	Hyperlink searchLink() {
		Hyperlink searchLink = 
				Hyperlinks.from(links)
					.first()
					.rel("search")
					.select();
		return searchLink;
	}

	Configuration conf(Map<String,String> overrides) {
		// Returns settings unchanged when there are no overrides.
		return overrides.isEmpty() ? settings : settings.override(overrides);
	}
	
}
