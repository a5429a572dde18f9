package oracle.dbtools.common.config.db;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Works out the JDBC URL a pool's settings describe.
 */
class DatabaseURLs
{
    /**
     * The JDBC URL of the settings, see {@link DatabaseURL}.
     *
     * @param conf the settings
     * @return the URL, or null when the settings describe none
     */
    String getURL(final Configuration conf)
    {
        // The settings are parsed again on every call; whether the URL is null is up to
        // DatabaseURL.
        return DatabaseURL.from(conf).url();
    }
}
