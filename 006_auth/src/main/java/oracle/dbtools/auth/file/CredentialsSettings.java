package oracle.dbtools.auth.file;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of {@link FileAuthenticator}.
 */
@Provides
public abstract class CredentialsSettings
{
    public static final String ATTEMPTS = "security.credentials.attempts";
    public static final String FILE = "security.credentials.file";
    public static final String LOCK_TIME = "security.credentials.lock.time";

    /**
     * Failed sign-ins in a row after which a user is locked; zero or less (the default) never
     * locks.
     */
    @Named("security.credentials.attempts")
    private static final ConfigurationSetting _ATTEMPTS = ConfigurationSetting.setting(-1);

    /**
     * The credentials file, instead of the file {@code credentials} of the configuration folder.
     */
    @Named("security.credentials.file")
    private static final ConfigurationSetting _FILE = ConfigurationSetting.setting().defaultValue(null).build();

    /**
     * How long a locked user stays locked.
     */
    @Named("security.credentials.lock.time")
    private static final ConfigurationSetting _LOCK_TIME = ConfigurationSetting.setting(new TimeDuration(10, TimeUnit.MINUTES));
}
