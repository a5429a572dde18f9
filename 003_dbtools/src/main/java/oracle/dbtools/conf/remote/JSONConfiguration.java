/*
 * Configuration that Jackson builds through JSONConfigurationDeserializer, holding the settings
 * map in a ConfigurationMap and forwarding every lookup to it. Its constructor is package-private,
 * so instances come from within this package, and override derives another configuration from the
 * same delegate.
 */
package oracle.dbtools.conf.remote;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

@JsonDeserialize(using = JSONConfigurationDeserializer.class)
public class JSONConfiguration implements Configuration {

	@Override
	public String get(String name) {
		return delegate.get(name);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return delegate.equals(obj);
	}

	@Override
	public String get(String name, String defaultValue) {
		return delegate.get(name, defaultValue);
	}

	@Override
	public String getPassword(String name) {
		return delegate.getPassword(name);
	}

	/**
	 * Package-private so that only code in this package, such as the deserializer, can create
	 * instances.
	 */
	JSONConfiguration(Map<String,String> settings) {
		delegate = new ConfigurationMap(settings);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public Iterable<String> propertyNames() {
		return delegate.propertyNames();
	}

	/**
	 * Returns the result of the delegate's modify/add/build chain with the overrides added, typed
	 * as a plain Configuration rather than a JSONConfiguration.
	 */
	public Configuration override(Map<String,String> overrides) {
		return delegate.modify().add(overrides).build();
	}
	
	private final ConfigurationMap delegate;
	
}
