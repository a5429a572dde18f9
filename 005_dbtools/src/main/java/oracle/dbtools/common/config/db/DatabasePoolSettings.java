package oracle.dbtools.common.config.db;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Declares the settings the configured database pools read that no other class declares.
 */
@Provides
public abstract class DatabasePoolSettings
{
    /**
     * Whether pool passwords are kept in the configuration folder's wallet.
     */
    public static final String USE_WALLET = "conf.use.wallet";

    /**
     * Whether REST services defined as resource templates are served.
     */
    public static final String RESOURCE_TEMPLATES_ENABLED = "resource.templates.enabled";

    /**
     * Off by default, and built with the modify and global options, unlike the setting below.
     */
    @Named(USE_WALLET)
    private static final ConfigurationSetting _USE_WALLET = ConfigurationSetting.setting(false).modify().global(true)
            .build();

    /**
     * Off by default, with no further options.
     */
    @Named(RESOURCE_TEMPLATES_ENABLED)
    private static final ConfigurationSetting _RESOURCE_TEMPLATES_ENABLED = ConfigurationSetting.setting(false);
}
