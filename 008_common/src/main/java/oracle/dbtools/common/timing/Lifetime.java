package oracle.dbtools.common.timing;

import oracle.dbtools.common.util.TimeDuration;

/**
 * A span of time that starts when it is made (or reset) and lasts for a fixed duration, used to
 * expire cached entries.
 */
public final class Lifetime implements Comparable<Lifetime>
{
    /**
     * A lifetime starting now.
     */
    public Lifetime(TimeDuration duration)
    {
        this(duration, System.currentTimeMillis());
    }

    /**
     * Takes the start time explicitly instead of reading the system time.
     */
    Lifetime(TimeDuration duration, long created)
    {
        this.duration = duration;
        this.created = created;
    }

    /**
     * Earlier lifetimes order first; lifetimes made at the same time order by when they expire.
     */
    @Override
    public int compareTo(Lifetime other)
    {
        // Lifetimes are ordered by start first; each side's start is read under its own lock.
        int diff = Long.compare(created(), other.created());
        if (diff == 0)
        {
            diff = Long.compare(expires(), other.expires());
        }
        return diff;
    }

    /**
     * When the lifetime started, in milliseconds since the epoch.
     */
    public synchronized long created()
    {
        return created;
    }

    public TimeDuration duration()
    {
        return duration;
    }

    /**
     * When the lifetime ends, in milliseconds since the epoch.
     */
    public synchronized long expires()
    {
        // For a start of 1000 and a 30-second duration this gives 31000.
        return created + duration.toMillis();
    }

    /**
     * Tells whether the lifetime has ended.
     */
    public boolean exceeded()
    {
        // Strictly later, so a lifetime is not yet exceeded during its last millisecond.
        return System.currentTimeMillis() > expires();
    }

    /**
     * Starts the lifetime again from now.
     */
    public synchronized void reset()
    {
        created = System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        return "Lifetime [created=" + created() + ", duration=" + duration + "]";
    }

    private long created;

    private final TimeDuration duration;
}
