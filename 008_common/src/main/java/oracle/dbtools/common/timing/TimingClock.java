package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The clock that timed work reads; injected, so tests can give a fixed clock. By default the
 * system clock in UTC.
 */
@Provides
public class TimingClock extends Clock
{
    @Inject
    public TimingClock()
    {
        // The form used by injection reads the system clock in UTC.
        this(Clock.systemUTC());
    }

    public TimingClock(final Clock clock)
    {
        this.clock = clock;
    }

    @Override
    public ZoneId getZone()
    {
        return clock.getZone();
    }

    @Override
    public Instant instant()
    {
        return clock.instant();
    }

    @Override
    public long millis()
    {
        return clock.millis();
    }

    /**
     * The current time in milliseconds since the epoch.
     */
    public long now()
    {
        // The same value as millis(), under a shorter name.
        return clock.millis();
    }

    @Override
    public String toString()
    {
        return "TimingClock [" + clock + "]";
    }

    @Override
    public Clock withZone(final ZoneId zone)
    {
        // Another zone wraps the changed clock, so the result is still a TimingClock over the same
        // source.
        return zone.equals(getZone()) ? this : new TimingClock(clock.withZone(zone));
    }

    private final Clock clock;
}
