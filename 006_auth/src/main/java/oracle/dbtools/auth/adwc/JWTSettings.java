package oracle.dbtools.auth.adwc;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of {@link ADWCTokenAuthenticator}.
 */
@Provides
public abstract class JWTSettings
{
    public static final String ALLOWED_SKEW = "security.jwt.allowed.skew";
    public static final String PUBLIC_KEY = "security.jwt.publicKey";

    /**
     * How far the clocks of the token issuer and this server may differ; it widens every time check
     * of a token. None by default.
     */
    @Named("security.jwt.allowed.skew")
    private static final ConfigurationSetting _ALLOWED_SKEW = ConfigurationSetting.setting(new TimeDuration(0, TimeUnit.SECONDS));

    /**
     * The RSA public key that signs trusted tokens: standard Base64 of its X.509 encoding. Empty
     * (the default) trusts no token.
     */
    @Named("security.jwt.publicKey")
    private static final ConfigurationSetting _PUBLIC_KEY = ConfigurationSetting.setting("");
}
