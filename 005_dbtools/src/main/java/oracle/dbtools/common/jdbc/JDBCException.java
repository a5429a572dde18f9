package oracle.dbtools.common.jdbc;

/**
 * An unchecked wrapper for database and I/O failures in code that cannot declare them.
 */
public class JDBCException extends RuntimeException
{
    private JDBCException(final Throwable cause)
    {
        // The message is copied from the cause, so cause must not be null.
        super(cause.getMessage(), cause);
    }

    /**
     * Wraps a failure; unchecked exceptions are returned as they are.
     *
     * @param cause the failure
     * @return the exception to throw
     */
    public static RuntimeException wrap(final Throwable cause)
    {
        // Unchecked exceptions pass through unwrapped, so callers can still catch their own type.
        if (cause instanceof RuntimeException)
        {
            return (RuntimeException) cause;
        }
        return new JDBCException(cause);
    }

    private static final long serialVersionUID = 1L;
}
