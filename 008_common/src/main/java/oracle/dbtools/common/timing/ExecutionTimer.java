package oracle.dbtools.common.timing;

/**
 * Measures the execution time of one {@link TimingPoint}, as many times as it is started.
 */
public interface ExecutionTimer
{
    /**
     * Starts a measurement; stop it when the measured work is done.
     */
    ExecutionTiming start();
}
