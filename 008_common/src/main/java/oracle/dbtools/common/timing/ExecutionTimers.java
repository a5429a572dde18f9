package oracle.dbtools.common.timing;

/**
 * Makes {@link ExecutionTimer}s that record in a common report.
 */
public interface ExecutionTimers
{
    /**
     * Builds a copy with another report.
     */
    interface Builder
    {
        ExecutionTimers build();

        Builder report(ExecutionTimerReport report);
    }

    /**
     * A builder that starts from this instance, for a copy recording in another report.
     */
    Builder modify();

    ExecutionTimerReport report();

    ExecutionTimer timer(TimingPoint timingPoint);
}
