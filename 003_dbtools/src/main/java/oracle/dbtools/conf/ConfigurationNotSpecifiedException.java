package oracle.dbtools.conf;

import java.io.IOException;

import oracle.dbtools.common.version.Version;

/**
 * Raised when a configuration is required but neither a configuration folder ({@code config.dir})
 * nor a configuration URL ({@code config.url}) is given.
 */
public class ConfigurationNotSpecifiedException extends IOException
{
    public ConfigurationNotSpecifiedException(final Version version)
    {
        // version must not be null. The message names both properties, since setting either one is
        // enough.
        super("The configuration of " + version.getProductName() + " is not specified: set "
                + ConfigurationContext.CONFIG_DIR_PROP + " to the configuration folder, or "
                + ConfigurationContext.CONFIG_URL_PROP + " to the configuration URL");
    }

    private static final long serialVersionUID = 1L;
}
