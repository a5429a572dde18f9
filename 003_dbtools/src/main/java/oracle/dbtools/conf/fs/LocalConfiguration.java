/*
 * Loads settings from a configuration folder, reading global/settings.xml if present, otherwise
 * defaults.xml, and otherwise only logging why nothing was loaded. The loaded properties, plus any
 * overrides, are wrapped in a ConfigurationMap, and every lookup, hashCode and equals call
 * delegates to it. The path field records which file was read, or null when none was, and only
 * toString uses it.
 */
package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class LocalConfiguration implements Configuration {

	public LocalConfiguration(Log log, Path confFolder) throws IOException {
		// Starts with no wallet and an empty override map, so the constructor below skips the
		// override builder.
		this(log, confFolder, null, Collections.emptyMap());
	}

	public LocalConfiguration(Log log, Path confFolder, Wallet wallet, Map<String, String> overrides) throws IOException {
		Path path = null;
		SortedProperties props = new SortedProperties();
		// With confFolder /conf, /conf/global/settings.xml is tried first, then
		// /conf/defaults.xml; only the first file that exists is loaded, never both.
		Path settings = confFolder.resolve(GLOBAL_CONF_PATH);
		if (Files.exists(settings)) {
			path = settings;
			ConfigFiles.load(props, settings);
		} else {
			Path legacySettings = confFolder.resolve(LEGACY_CONF_PATH);
			if (Files.exists(legacySettings)) {
				path = legacySettings;
				ConfigFiles.load(props, legacySettings);
			} else {
				// Separates a folder that exists but holds neither file (logged at finer) from a
				// folder that is missing entirely (logged at fine); in both cases props stays
				// empty.
				if (Files.exists(confFolder)) {
					log.finer(MessageFormat.format(
							"No global settings file exists, neither {0} or {1} exist", 
							settings.toAbsolutePath().toString(), legacySettings.toAbsolutePath()
					));
				} else {
					log.fine(MessageFormat.format(
							"The specified configuration folder: {0}, does not exist",
							confFolder.toAbsolutePath()
					));
				}
			}
		}
		// An empty override map skips the modify/add/build round trip, so the map is built
		// straight from the loaded properties.
		conf = 
				overrides.isEmpty() ?
				new ConfigurationMap(props) :
				new ConfigurationMap(props).modify().add(overrides).build();
		this.path = path;
	}

	@Override
	public String get(String name) {
		return conf.get(name);
	}

	@Override
	public int hashCode() {
		return conf.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return conf.equals(obj);
	}

	@Override
	public String get(String name, String defaultValue) {
		return conf.get(name, defaultValue);
	}

	@Override
	public String getPassword(String name) {
		return conf.getPassword(name);
	}

	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocalConfiguration [path=");
		builder.append(path);
		builder.append(", conf=");
		builder.append(conf);
		builder.append("]");
		return builder.toString();
	}

	private final Configuration conf;
	/**
	 * Null when neither settings file existed.
	 */
	private final Path path;
	private static final String GLOBAL_CONF_PATH = "global/settings.xml";
	private static final String LEGACY_CONF_PATH = "defaults.xml";
	
}
