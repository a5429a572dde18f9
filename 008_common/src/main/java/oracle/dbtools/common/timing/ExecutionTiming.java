package oracle.dbtools.common.timing;

/**
 * One running measurement of an execution timer; stopping it reports the time taken.
 */
public interface ExecutionTiming
{
    /**
     * Stops the measurement and reports it.
     *
     * @return the time taken, in milliseconds
     */
    long stop();
}
