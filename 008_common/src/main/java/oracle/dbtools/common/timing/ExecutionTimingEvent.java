package oracle.dbtools.common.timing;

/**
 * A measurement started by an {@link ExecutionTimerReport}.
 */
public interface ExecutionTimingEvent extends ExecutionTiming
{
    /**
     * When the measurement started, in milliseconds since the epoch.
     */
    long start();

    /**
     * The point measured.
     */
    TimingPoint timingPoint();
}
