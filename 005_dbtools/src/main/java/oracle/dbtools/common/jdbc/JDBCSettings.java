/*
 * Declares configuration keys as public string constants. For each key it also holds a private
 * ConfigurationSetting carrying that key's default, named with the same string through @Named. The
 * class is abstract and has no methods, so these declarations are its whole content. The @Named
 * strings repeat the constants' values literally, so renaming a key means editing both places.
 */
package oracle.dbtools.common.jdbc;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class JDBCSettings {
	
	public static final String ADMINISTRATOR_ROLE_NAME = "jdbc.auth.admin.role";
    public static final String CONNECTION_USE_COUNT = "jdbc.MaxConnectionReuseCount";
    public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
    public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";
    public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
    public static final String POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";
    public static final String POOL_DESTROY_TIMEOUT_DEFAULT = "5m";
    public static final String REST_ENABLED_SQL_ENABLED = "restEnabledSql.active";
    public static final String SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
    public static final String WALLET_CACHE_FOLDER = "db.wallet.cache";
    /**
     * Built once at class load from the JVM temp directory, the platform file separator and the
     * product abbreviation, giving the temp directory path followed by a separator, the
     * abbreviation and "-wallet-cache".
     */
    public static final String WALLET_CACHE_FOLDER_DEFAULT = System.getProperty("java.io.tmpdir") + File.separator + Version.INSTANCE.getProductAbbreviation() + "-wallet-cache";

	/**
	 * Uses the builder with no default, unlike most settings here, which pass a default value.
	 */
	@Named("jdbc.auth.admin.role")
	private static final ConfigurationSetting _ADMINISTRATOR_ROLE_NAME = ConfigurationSetting.setting().build();

	/**
	 * Defaults to a reuse count of 1000.
	 */
	@Named("jdbc.MaxConnectionReuseCount")
	private static final ConfigurationSetting _CONNECTION_USE_COUNT = ConfigurationSetting.setting(1000);
	
	/**
	 * Defaults to 15 minutes and is built with global(true), which the plain setting(value) calls
	 * here do not set.
	 */
	@Named("db.invalidPoolTimeout")
	private static final ConfigurationSetting _DB_INVALID_POOL_TIMEOUT = ConfigurationSetting.setting(new TimeDuration(15, TimeUnit.MINUTES)).modify().global(true).build();
	
	@Named("debug.trackResources")
    private static final ConfigurationSetting _DEBUG_TRACK_RESOURCES = ConfigurationSetting.setting(false);

	/**
	 * The statement timeout also defaults to 15 minutes.
	 */
	@Named("jdbc.statementTimeout")
    private static final ConfigurationSetting _JDBC_STATEMENT_TIMEOUT = ConfigurationSetting.setting(new TimeDuration(15, TimeUnit.MINUTES));

	/**
	 * The default is parsed from the "5m" string constant, so the public default and the setting's
	 * default stay the same.
	 */
	@Named("db.poolDestroyTimeout")
	private static final ConfigurationSetting _POOL_DESTROY_TIMEOUT = ConfigurationSetting.setting(TimeDuration.parse(POOL_DESTROY_TIMEOUT_DEFAULT));

    @Named("restEnabledSql.active")
	private static final ConfigurationSetting _REST_ENABLED_SQL_ENABLED = ConfigurationSetting.setting(false);
    
    /**
     * Sets an explicit null default, so by default no suffix is configured.
     */
    @Named("db.serviceNameSuffix")
	private static final ConfigurationSetting _SERVICE_NAME_SUFFIX = ConfigurationSetting.setting().defaultValue(null).build();
    
    /**
     * Defaults to the temp-directory wallet path above and, like the invalid pool timeout, is
     * global.
     */
    @Named("db.wallet.cache")
    private static final ConfigurationSetting _WALLET_CACHE_FOLDER = ConfigurationSetting.setting(WALLET_CACHE_FOLDER_DEFAULT).modify().global(true).build();
}
