package oracle.dbtools.data.loadservice;

/**
 * How a load ended.
 */
public enum ExitCode
{
    /** Every row was loaded. */
    SUCCESS(0),
    /** The load ended, but some rows were rejected. */
    WARNING(2),
    /** The load stopped early: too many rows were rejected, or it could not run at all. */
    FAILURE(1);

    /**
     * The codes do not follow the declaration order: WARNING is 2 and FAILURE is 1. Use code(),
     * never ordinal().
     */
    ExitCode(final int code)
    {
        this.code = code;
    }

    /**
     * The process exit code of the outcome.
     *
     * @return 0 for success, 2 for a warning, 1 for failure
     */
    public int code()
    {
        return code;
    }

    private final int code;
}
