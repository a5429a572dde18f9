// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp;

/**
 * A failure of a connection pool, with a numeric error code.
 */
public class UniversalConnectionPoolException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * @param errorCode the error code
     * @param message the message
     */
    public UniversalConnectionPoolException(final int errorCode, final String message)
    {
        this(errorCode, message, null);
    }

    /**
     * @param errorCode the error code
     * @param message the message
     * @param cause the cause, or null
     */
    public UniversalConnectionPoolException(final int errorCode, final String message, final Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @param message the message
     */
    public UniversalConnectionPoolException(final String message)
    {
        this(0, message, null);
    }

    /**
     * @return the error code, 0 when none was given
     */
    public int getErrorCode()
    {
        return this.errorCode;
    }
}
