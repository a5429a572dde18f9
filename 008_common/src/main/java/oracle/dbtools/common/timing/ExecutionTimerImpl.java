/*
 * Ties one timing point to a report; each start() asks the report for a new event for that point,
 * and stopping the event records the measurement in the report.
 */
package oracle.dbtools.common.timing;

import java.util.Objects;

/**
 * An {@link ExecutionTimer} that records each measurement in a report.
 */
public class ExecutionTimerImpl implements ExecutionTimer
{
    public ExecutionTimerImpl(final ExecutionTimerReport report, final TimingPoint timingPoint)
    {
        // Both values are checked here, so a null report or point fails at construction rather
        // than on a later start().
        this.report = Objects.requireNonNull(report);
        this.timingPoint = Objects.requireNonNull(timingPoint);
    }

    @Override
    public ExecutionTiming start()
    {
        return report.start(timingPoint);
    }

    @Override
    public String toString()
    {
        return "ExecutionTimerImpl [timingPoint=" + timingPoint + "]";
    }

    private final ExecutionTimerReport report;
    private final TimingPoint timingPoint;
}
