/*
 * Holds configuration as an immutable map sorted by key and serves it through the Configuration
 * interface. Instances come from a map, from Properties (null values dropped, keys turned to
 * strings), from a file via read, or from a Builder that collects entries in a TreeMap. modify
 * seeds a new Builder with the current entries and leaves this instance unchanged.
 */
package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.conf.Configuration;

public class ConfigurationMap extends ConfigurationBase {
	public static final class Builder {
		private Builder() {
		}

		/**
		 * Copies raw get values, not getPassword results, so stored password text is kept as is; a
		 * later add replaces an earlier one of the same name.
		 */
		public Builder add(final Configuration existing) {
			for (String name : existing.propertyNames()) {
				String value = existing.get(name);
				add(name, value);
			}

			return this;
		}

		public Builder add(final Map<String, String> existing) {
			for (Map.Entry<String, String> entry : existing.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				add(name, value);
			}

			return this;
		}

		public Builder add(final String name, final String value) {
			properties.put(name, value);
			return this;
		}
		public ConfigurationMap build() {
			return new ConfigurationMap(properties);
		}

		public Builder clear() {
			properties.clear();
			return this;
		}

		public Builder remove(final String name) {
			properties.remove(name);
			return this;
		}

		/**
		 * TreeMap keeps names sorted and rejects a null name.
		 */
		private final Map<String, String> properties = new TreeMap<>();
	}

	private final Map<String, String> properties;

	public ConfigurationMap(final Map<String, String> properties) {
		this.properties = immutable(properties);
	}

	public ConfigurationMap(final Properties properties) {
		this(fromProperties(properties));
	}

	public InputStream asInputStream() throws IOException {
		return ConfigFiles.toInputStream(this);
	}

	@Override
	public String get(final String name) {
		return properties.get(name);
	}

	public Builder modify() {
		return new Builder().add(properties);
	}

	@Override
	public Iterable<String> propertyNames() {
		return properties.keySet();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static ConfigurationMap empty() {
		return EMPTY;
	}

	public static ConfigurationMap from(String... propertyPairs) {
		Map<String,String> pairs = Maps.toMap(propertyPairs);
		return new ConfigurationMap(pairs);
	}

	/**
	 * Loads the file through ConfigFiles into SortedProperties, then hands it to the Properties
	 * constructor.
	 */
	public static ConfigurationMap read(final Path path) throws IOException {
		SortedProperties props = new SortedProperties();
		ConfigFiles.load(props, path);
		return new ConfigurationMap(props);
	}

	private static ImmutableMap<String, String> fromProperties(Properties properties) {
		final ImmutableMap.Builder<String, String> b = Immutables.maps().builder().ordering(Ordering.SORTED);
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			final String name = entry.getKey().toString();
			final Object value = entry.getValue();
			// Entries with a null value are skipped rather than stored.
			if (value == null) {
				continue;
			}
			b.add(name, value.toString());
		}
		return b.build();
	}

	private static ImmutableMap<String, String> immutable(final Map<String, String> properties) {
		// A map that is already an ImmutableMap with SORTED ordering is reused as is; any other
		// map is rebuilt with SORTED ordering, so propertyNames iterates in key order.
		if ((properties instanceof ImmutableMap) && (Ordering.SORTED == ((ImmutableMap<?, ?>) properties).ordering())) {
			return (ImmutableMap<String, String>) (ImmutableMap<?, ?>) properties;
		} else {
			return Immutables.maps().builder(properties).ordering(Ordering.SORTED).build();
		}
	}

	/**
	 * Single shared instance that empty() returns.
	 */
	private static final ConfigurationMap EMPTY = new ConfigurationMap(Maps.<String, String>empty());
}
