package oracle.dbtools.plugin.api.conf;

import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in a unit, written in settings as a number and a unit suffix: {@code 500ms},
 * {@code 30s}, {@code 15m}, {@code 2h}, {@code 1d}. A number without a suffix is milliseconds.
 */
public final class TimeDuration
{
    public TimeDuration(final long duration, final TimeUnit unit)
    {
        // Only the unit is checked. The constructor accepts a negative duration, although parse()
        // never produces one.
        if (unit == null)
        {
            throw new IllegalArgumentException("unit");
        }
        this.duration = duration;
        this.unit = unit;
    }

    /**
     * Parses the text form.
     *
     * @throws IllegalArgumentException
     *             if the text is not a non-negative number with an optional unit suffix
     */
    public static TimeDuration parse(final String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("No time duration given");
        }
        // Trimmed and lowercased, so " 30S " is 30 seconds. Spaces between the number and the
        // suffix are allowed, as in "30 s".
        final Matcher m = SYNTAX.matcher(text.trim().toLowerCase(Locale.ROOT));
        if (!m.matches())
        {
            throw new IllegalArgumentException("Not a time duration: " + text);
        }
        final long value;
        try
        {
            // The pattern ensures only digits, so a number too long for a long is caught here.
            value = Long.parseLong(m.group(1));
        }
        catch (final NumberFormatException e)
        {
            throw new IllegalArgumentException("Not a time duration: " + text, e);
        }
        return new TimeDuration(value, unit(m.group(2)));
    }

    /**
     * The duration converted to the unit (truncating).
     */
    public long convertTo(final TimeUnit target)
    {
        // TimeUnit.convert truncates and saturates at Long.MAX_VALUE or Long.MIN_VALUE. For
        // example, 90s to MINUTES gives 1.
        return target.convert(duration, unit);
    }

    public long duration()
    {
        return duration;
    }

    /**
     * Whether the duration is longer than zero; a zero duration means the feature it times is off.
     */
    public boolean enabled()
    {
        return duration > 0;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof TimeDuration))
        {
            return false;
        }
        // Equality is compared in nanoseconds, so 1m equals 60s. toNanos() saturates, so durations
        // beyond Long.MAX_VALUE nanoseconds all compare equal.
        return toNanos() == ((TimeDuration) obj).toNanos();
    }

    /**
     * Whether more than this duration lies between the start and now.
     */
    public boolean exceeded(final Instant start, final Instant now)
    {
        return exceeded(start.toEpochMilli(), now.toEpochMilli());
    }

    /**
     * Whether more than this duration lies between the start and now, in epoch milliseconds.
     */
    public boolean exceeded(final long start, final long now)
    {
        // The comparison is strict: a 30s duration from start 0 is not exceeded at now 30000, but
        // is at 30001.
        return now - start > toMillis();
    }

    @Override
    public int hashCode()
    {
        // This hashes the same nanosecond value that equals() compares, so equal durations hash
        // alike.
        return Long.hashCode(toNanos());
    }

    public long toMillis()
    {
        return unit.toMillis(duration);
    }

    @Override
    public String toString()
    {
        // For example, 30 seconds prints as "30s". The "ns" and "us" forms printed here are not
        // accepted by parse().
        return duration + suffix(unit);
    }

    public TimeUnit unit()
    {
        return unit;
    }

    private long toNanos()
    {
        return unit.toNanos(duration);
    }

    private static String suffix(final TimeUnit unit)
    {
        switch (unit)
        {
        case NANOSECONDS:
            return "ns";
        case MICROSECONDS:
            return "us";
        case MILLISECONDS:
            return "ms";
        case SECONDS:
            return "s";
        case MINUTES:
            return "m";
        case HOURS:
            return "h";
        default:
            // DAYS is the only remaining unit.
            return "d";
        }
    }

    private static TimeUnit unit(final String suffix)
    {
        if (suffix == null || suffix.isEmpty())
        {
            // The suffix group is null when the text has no suffix, so a bare number is
            // milliseconds.
            return TimeUnit.MILLISECONDS;
        }
        switch (suffix)
        {
        case "ms":
            return TimeUnit.MILLISECONDS;
        case "s":
            return TimeUnit.SECONDS;
        case "m":
            return TimeUnit.MINUTES;
        case "h":
            return TimeUnit.HOURS;
        default:
            // Only "d" reaches this branch, because the pattern allows no other suffix.
            return TimeUnit.DAYS;
        }
    }

    private final long duration;
    private final TimeUnit unit;

    /**
     * Only digits are allowed, with no sign or decimal point, so "-5s" and "1.5h" are rejected.
     */
    private static final Pattern SYNTAX = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");
}
