package oracle.dbtools.common.timing;

import javax.inject.Inject;

import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes {@link Lifetime}s whose duration is read from a setting.
 */
@Provides
public class Lifetimes
{
    @Inject
    public Lifetimes(Log log, Configuration conf)
    {
        this.log = log;
        this.conf = conf;
    }

    /**
     * A lifetime starting now, lasting for the duration given by the setting, or by the default
     * when the setting is absent or not a duration.
     */
    public Lifetime lifetime(String setting, TimeDuration defaultDuration)
    {
        TimeDuration duration = defaultDuration;
        // Without a configuration the setting counts as absent.
        String text = conf == null ? null : conf.get(setting);
        // An absent or blank setting keeps the default without a warning.
        if (text != null && !text.trim().isEmpty())
        {
            try
            {
                duration = TimeDuration.parse(text);
            }
            catch (IllegalArgumentException e)
            {
                // An unparseable value is reported and the default used, so a bad setting never
                // stops the caller.
                log.warning("The value: " + text + " of the setting: " + setting + " is not a duration, using: " + defaultDuration);
            }
        }
        // Each call starts a separate lifetime from now.
        return new Lifetime(duration);
    }

    private final Configuration conf;

    private final Log log;
}
