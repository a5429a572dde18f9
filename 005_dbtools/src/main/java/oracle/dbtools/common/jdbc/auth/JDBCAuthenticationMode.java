package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Whether, and for which schemas, requests may authenticate with database credentials.
 */
public enum JDBCAuthenticationMode
{
    /** Database credentials are not accepted. */
    DISABLED,
    /** Only schemas enabled for REST services may authenticate. */
    ENABLED_SCHEMAS,
    /** Any schema may authenticate, REST enabled or not. */
    ANY_SCHEMA;

    /**
     * The mode a pool's settings choose: {@link #DISABLED} unless {@code jdbc.auth.enabled} is
     * true, then {@link #ANY_SCHEMA} when {@code jdbc.auth.anySchema} is true too, otherwise
     * {@link #ENABLED_SCHEMAS}.
     *
     * @param conf the settings, may be null
     * @return the mode
     */
    public static JDBCAuthenticationMode authenticationMode(final Configuration conf)
    {
        // A value counts as true only if it reads "true", ignoring case after trimming. " TRUE "
        // enables this; "yes" or a missing value does not.
        if (conf == null || !Boolean.parseBoolean(conf.get("jdbc.auth.enabled", "false").trim()))
        {
            return DISABLED;
        }
        // anySchema is consulted only once jdbc.auth.enabled is true.
        if (Boolean.parseBoolean(conf.get("jdbc.auth.anySchema", "false").trim()))
        {
            return ANY_SCHEMA;
        }
        return ENABLED_SCHEMAS;
    }
}
