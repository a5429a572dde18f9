/*
 * Declares two global configuration settings by name: the maximum number of validated procedure
 * entries, which defaults to 2000, and the request validation function, which has no default.
 */
package oracle.dbtools.apex;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Settings for the MOD plugin. */
@Provides
public abstract class ModApexSettings
{
	public static final String MAX_VALIDATED_PROCEDURES = "security.maxEntries";

	public static final String VALIDATION_FUNCTION = "security.requestValidationFunction";

	private static final int _DEFAULT_MAXENTRIES = 2000;

	@Named(MAX_VALIDATED_PROCEDURES)
	private static final ConfigurationSetting _MAX_VALIDATED_PROCEDURES = ConfigurationSetting.setting(_DEFAULT_MAXENTRIES).modify().global(true).build();

	@Named(VALIDATION_FUNCTION)
	private static final ConfigurationSetting _VALIDATION_FUNCTION = ConfigurationSetting.setting().global(true).build();
	
}
