package oracle.dbtools.common;

/**
 * An unchecked wrapper for a failure that the caller cannot recover from, keeping the original
 * failure as its cause.
 */
public class UnrecoverableException extends RuntimeException
{
    public UnrecoverableException(final Throwable cause)
    {
        // The cause's message becomes this one. A null cause gives a null message instead of a
        // NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Wraps the failure, or returns it unchanged when it already is unrecoverable.
     */
    public static UnrecoverableException unrecoverable(final Throwable cause)
    {
        // Never wraps twice, so the cause chain holds one UnrecoverableException at most.
        if (cause instanceof UnrecoverableException)
        {
            return (UnrecoverableException) cause;
        }
        return new UnrecoverableException(cause);
    }

    private static final long serialVersionUID = 1L;
}
