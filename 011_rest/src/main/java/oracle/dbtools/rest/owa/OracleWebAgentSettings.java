package oracle.dbtools.rest.owa;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The configuration settings of the PL/SQL web agent.
 */
@Provides
public abstract class OracleWebAgentSettings
{
    /**
     * When true, the web agent keeps the text of the blocks it runs to set up the CGI environment.
     */
    public static final String TRACE_SQL = "owa.trace.sql";

    /**
     * Defaults to false.
     */
    @Named(TRACE_SQL)
    private static final ConfigurationSetting _TRACE_SQL = ConfigurationSetting.setting(false);
}
