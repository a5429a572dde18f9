package oracle.dbtools.common.builder;

/**
 * The generation of an object made by a builder: each build of a modified builder is one
 * generation later than the object it started from.
 */
public final class Version implements Comparable<Version>
{
    private Version(final long number)
    {
        this.number = number;
    }

    @Override
    public int compareTo(final Version other)
    {
        // Ordering and equality use only the number, so two instances with the same number are
        // interchangeable.
        return Long.compare(number, other.number);
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof Version && ((Version) obj).number == number;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(number);
    }

    /**
     * The next generation.
     */
    public Version next()
    {
        // Returns a new instance; this one does not change.
        return new Version(number + 1);
    }

    /**
     * The generation number, starting at zero.
     */
    public long number()
    {
        return number;
    }

    @Override
    public String toString()
    {
        return Long.toString(number);
    }

    /**
     * The first generation.
     */
    public static Version initial()
    {
        return INITIAL;
    }

    private final long number;

    /**
     * Shared by every builder as its starting point, number 0.
     */
    private static final Version INITIAL = new Version(0);
}
