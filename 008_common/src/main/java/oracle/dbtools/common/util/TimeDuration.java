package oracle.dbtools.common.util;

import java.util.concurrent.TimeUnit;

/**
 * A length of time, written as a number and a unit suffix ({@code ms}, {@code s}, {@code m},
 * {@code h} or {@code d}), for example {@code 90s} or {@code 1h}; a bare number is milliseconds.
 */
public final class TimeDuration
{
    public TimeDuration(long duration, TimeUnit unit)
    {
        // Every method forwards to the wrapped plugin API duration; this class holds no other
        // state.
        this.duration = new oracle.dbtools.plugin.api.conf.TimeDuration(duration, unit);
    }

    private TimeDuration(oracle.dbtools.plugin.api.conf.TimeDuration duration)
    {
        this.duration = duration;
    }

    public long duration()
    {
        return duration.duration();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only to another TimeDuration of this class with an equal wrapped duration;
        // hashCode follows the same value.
        return obj instanceof TimeDuration && duration.equals(((TimeDuration) obj).duration);
    }

    @Override
    public int hashCode()
    {
        return duration.hashCode();
    }

    public long toMillis()
    {
        return duration.toMillis();
    }

    @Override
    public String toString()
    {
        return duration.toString();
    }

    public TimeUnit unit()
    {
        return duration.unit();
    }

    /**
     * @throws IllegalArgumentException when the text is not a duration
     */
    public static TimeDuration parse(String text)
    {
        // Parsing, and the errors it raises, are those of the plugin API duration.
        return new TimeDuration(oracle.dbtools.plugin.api.conf.TimeDuration.parse(text));
    }

    private final oracle.dbtools.plugin.api.conf.TimeDuration duration;
}
