package oracle.dbtools.common.environment;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Settings that locate the Oracle installation on this host. When they are absent the
 * {@code ORACLE_BASE} and {@code ORACLE_HOME} environment variables are used.
 */
@Provides
public abstract class EnvironmentSettings
{
    /**
     * The Oracle base folder, where {@code oradata/jobs} holds the DBCA jobs.
     */
    public static final String ORACLE_BASE = "database.api.environment.oracleBase";

    /**
     * The default Oracle home.
     */
    public static final String ORACLE_HOME = "database.api.environment.oracleHome";

    /**
     * Registers the setting under this key. With the null default, OracleBase falls back to the
     * environment variable.
     */
    @Named(ORACLE_BASE)
    private static final ConfigurationSetting _ORACLE_BASE = ConfigurationSetting.setting().defaultValue(null).global(true).build();

    /**
     * Same as above, for the default home. A null value leads to the ORACLE_HOME environment
     * variable.
     */
    @Named(ORACLE_HOME)
    private static final ConfigurationSetting _ORACLE_HOME = ConfigurationSetting.setting().defaultValue(null).global(true).build();
}
