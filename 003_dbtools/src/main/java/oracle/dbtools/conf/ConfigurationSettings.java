/*
 * Turns configuration text into typed setting values for dependency injection. inject snapshots
 * the service scope to find the ConfigurationSetting providers, then registers the Configuration
 * (and RemoteConfiguration when it is one) and this object. For each provider bound under a name
 * it reads that name from the configuration, converts it by the setting's type and adds the
 * results as named values. override yields a new instance over a merged configuration.
 */
package oracle.dbtools.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Injects conf data into a service scope.
 */
public class ConfigurationSettings {

	public ConfigurationSettings(final Configuration conf) {
		// With no log, inject and valueOf write no messages.
		this(null, conf);
	}

	public ConfigurationSettings(final Log log, final Configuration conf) {
		this.log = log;
		this.conf = conf;
	}

	public Services.Builder inject(final Services.Builder scope) {
		// The snapshot is taken before the configuration is set, so discovery sees the scope as
		// the caller passed it in.
		final Services beforeInjection = scope.build("beforeConfInjection");
		final Iterable<ConfigurationSetting> settings = beforeInjection.acquireAll(ConfigurationSetting.class,
				DependencyConstraints.ANY_CONSTRAINTS);

		scope.set(Configuration.class, conf, DependencyConstraints.NO_CONSTRAINTS);
		if (conf instanceof RemoteConfiguration) {
			scope.set(RemoteConfiguration.class, conf, DependencyConstraints.NO_CONSTRAINTS);
		}
		scope.set(ConfigurationSettings.class, this);

		if (Iterables.size(settings) == 0) {
			if (log != null) {
				log.warning("No disoverable ConfigurationSettings found");
			}
		} else {

			final Map<String, Object> confSettings = new LinkedHashMap<>();
			final Iterable<Map.Entry<DependencyConstraints, ConfigurationSetting>> configurationSettings =
					beforeInjection.providersByConstraint(ConfigurationSetting.class);
			for (final Map.Entry<DependencyConstraints, ConfigurationSetting> match : configurationSettings) {
				final DependencyConstraints constraints = match.getKey();
				final String name = named(constraints);
				if (name != null) {
					final ConfigurationSetting setting = match.getValue();
					// Secure settings are read through getPassword and logged masked; a missing
					// value falls back to the setting's default, and a null result is left out of
					// the named values.
					final String text = (setting.isSecure()) ? conf.getPassword(name) : conf.get(name);
					final Object value = (text == null) ? setting.defaultValue() : valueOf(name, setting, text);

					if (value != null) {
						if (log != null) {
							log.fine("Injecting setting: " + name + " = " + ((setting.isSecure()) ? "********" : value));
						}
						confSettings.put(name, value);
					}
				}
			}
			scope.named(confSettings);
		}
		return scope;
	}

	public ConfigurationSettings override(final Configuration overrides) {
		// Entries from overrides replace same-named entries of conf; this instance is not changed.
		final Configuration overidden = ConfigurationMap.builder().add(conf).add(overrides).build();
		return new ConfigurationSettings(log, overidden);
	}

	private String named(final DependencyConstraints constraints) {
		return constraints.named();
	}

	private Object valueOf(final String name, final ConfigurationSetting setting, final String text) {
		final Class<?> type = setting.type();

		if (Enum.class.isAssignableFrom(type)) {
			final Class<Enum> enumType = (Class<Enum>) type;
			// Enum names match after upper-casing, so "fine" selects FINE; an unknown name makes
			// Enum.valueOf throw IllegalArgumentException, which is not caught here.
			final Object enumValue = Enum.valueOf(enumType, text.toUpperCase());
			return enumValue;

		} else if (TimeDuration.class == type) {
			try {
				return TimeDuration.parse(text);
			} catch (IllegalArgumentException e) {
				// A bad duration yields null, so the setting is left out rather than given its
				// default; the text -1 gets no warning.
				if (!"-1".equals(text) && log != null) {
					log.warning("Ignoring syntactically incorrect time duration value for setting: " + name);
				}
				return null;
			}
		} else {
			// Any other type goes to PrimitiveTypes.valueOf.
			return PrimitiveTypes.valueOf(text, type);
		}
	}

	public static Services.Builder inject(final Services.Builder scope, final Configuration conf) {
		final ConfigurationSettings settings = new ConfigurationSettings(FallbackLog.log(), conf);
		// Registers the configuration before calling inject, which sets it again alongside the
		// settings.
		scope.set(Configuration.class, conf, DependencyConstraints.NO_CONSTRAINTS);
		final Services.Builder withConfigurationSettingValues = settings.inject(scope);
		return withConfigurationSettingValues;
	}

	private final Configuration conf;

	private final Log log;
}
