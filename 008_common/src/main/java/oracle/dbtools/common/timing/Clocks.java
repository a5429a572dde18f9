package oracle.dbtools.common.timing;

/**
 * The clocks in use.
 */
public final class Clocks
{
    private Clocks()
    {
    }

    /**
     * The system clock in UTC.
     */
    public static TimingClock defaultClock()
    {
        return DEFAULT;
    }

    /**
     * One shared instance, so all callers read the same clock.
     */
    private static final TimingClock DEFAULT = new TimingClock();
}
