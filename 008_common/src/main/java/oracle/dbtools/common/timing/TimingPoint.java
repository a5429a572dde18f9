package oracle.dbtools.common.timing;

import java.util.Objects;
import java.util.logging.Level;

/**
 * A named point of processing whose execution time is measured. Its level decides at which log
 * level the measurement is reported: {@link #TIMING} at {@code FINE}, {@link #FINE_TIMING} at
 * {@code FINER}, anything lower at {@code FINEST}.
 */
public final class TimingPoint
{
    /**
     * Builds a changed copy of a {@link TimingPoint}.
     */
    public static final class Builder
    {
        private Builder(final TimingPoint existing)
        {
            // The copy keeps the level; only the name can be changed.
            level = existing.level;
            name = existing.name;
        }

        public TimingPoint build()
        {
            return new TimingPoint(level, name);
        }

        public Builder name(final String name)
        {
            this.name = name;
            return this;
        }

        private Level level;
        private String name;
    }

    public TimingPoint(final Level level, final String name)
    {
        // Both are required; equals and hashCode rely on them not being null.
        this.level = Objects.requireNonNull(level);
        this.name = Objects.requireNonNull(name);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof TimingPoint))
        {
            return false;
        }
        final TimingPoint other = (TimingPoint) obj;
        // Equality uses the level as well as the name, so points with the same name at different
        // levels differ.
        return level.equals(other.level) && name.equals(other.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(level, name);
    }

    public Level level()
    {
        return level;
    }

    public Builder modify()
    {
        return new Builder(this);
    }

    @Override
    public String toString()
    {
        // Only the name is shown; the level is left out.
        return name;
    }

    private final Level level;
    private final String name;

    /**
     * Coarse measurements, such as a whole request.
     */
    public static final Level TIMING = Level.FINE;

    /**
     * Measurements of steps within a request.
     */
    public static final Level FINE_TIMING = Level.FINER;
}
