package oracle.dbtools.common.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

import oracle.dbtools.common.di.JDKLogFormatter;

/**
 * RFC 3339 time stamps in UTC, e.g. {@code 2024-01-31T12:00:00.123Z}.
 */
public final class Timestamps
{
    private Timestamps()
    {
    }

    /**
     * Always shows milliseconds, as the log records do.
     */
    public static String toPaddedString(final long millis)
    {
        return JDKLogFormatter.toPaddedString(millis);
    }

    /**
     * Shows milliseconds only when they are not zero.
     */
    public static String toString(final long millis)
    {
        final String padded = toPaddedString(millis);
        // Drops the five characters ".000Z" and puts back "Z", so whole seconds end in the seconds
        // digits and Z; any other millisecond value is kept.
        return padded.endsWith(".000Z") ? padded.substring(0, padded.length() - 5) + "Z" : padded;
    }

    public static String toString(final Date date)
    {
        // Each of these overloads passes null through as null.
        return date == null ? null : toString(date.getTime());
    }

    public static String toString(final Instant instant)
    {
        return instant == null ? null : toString(instant.toEpochMilli());
    }

    public static String toString(final Timestamp timestamp)
    {
        return timestamp == null ? null : toString(timestamp.getTime());
    }

    /**
     * Parses an RFC 3339 / ISO 8601 time stamp to milliseconds since the epoch: with a zone
     * offset or 'Z', a local date and time (taken as UTC), or a date alone (midnight UTC). A plain
     * number is taken as milliseconds since the epoch.
     *
     * @throws IllegalArgumentException
     *             if the text is none of these
     */
    public static long valueOf(final String text)
    {
        // A null text throws NullPointerException; surrounding spaces are ignored.
        final String trimmed = text.trim();
        try
        {
            // The forms are tried in turn; each failed parse falls through to the next, and only
            // the last failure is reported.
            return OffsetDateTime.parse(trimmed).toInstant().toEpochMilli();
        }
        catch (final DateTimeParseException e)
        {
            // try the next form
        }
        try
        {
            // Without an offset the clock time is taken as UTC, not the local zone.
            return LocalDateTime.parse(trimmed).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (final DateTimeParseException e)
        {
            // try the next form
        }
        try
        {
            return LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        catch (final DateTimeParseException e)
        {
            // try the next form
        }
        try
        {
            // A plain number such as 0 is the epoch itself; text that fits no form, or overflows
            // long, ends in IllegalArgumentException.
            return Long.parseLong(trimmed);
        }
        catch (final NumberFormatException e)
        {
            throw new IllegalArgumentException("Not a time stamp: " + text, e);
        }
    }
}
