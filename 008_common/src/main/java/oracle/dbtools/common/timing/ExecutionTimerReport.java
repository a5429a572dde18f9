package oracle.dbtools.common.timing;

/**
 * Records measurements of execution time.
 */
public interface ExecutionTimerReport
{
    /**
     * Starts measuring the point; stopping the event records the measurement.
     */
    ExecutionTimingEvent start(TimingPoint timingPoint);
}
