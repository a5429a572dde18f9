package oracle.dbtools.http.entrypoint;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The configuration settings of request handling and error pages.
 */
@Provides
public abstract class HttpSettings
{
    /**
     * When true, error pages show the request's log and the stack trace of the error.
     */
    public static final String PRINT_DEBUG_TO_SCREEN = "debug.printDebugToScreen";

    /**
     * A folder of error pages named by status code, such as {@code 404.html}, used in place of
     * the built in error page.
     */
    public static final String ERROR_EXTERNAL_PATH = "error.externalPath";

    /**
     * Defaults to false.
     */
    @Named(PRINT_DEBUG_TO_SCREEN)
    private static final ConfigurationSetting _PRINT_DEBUG_TO_SCREEN = ConfigurationSetting.setting(false);

    /**
     * Not set by default.
     */
    @Named(ERROR_EXTERNAL_PATH)
    private static final ConfigurationSetting _ERROR_EXTERNAL_PATH = ConfigurationSetting.setting().defaultValue(null).build();
}
