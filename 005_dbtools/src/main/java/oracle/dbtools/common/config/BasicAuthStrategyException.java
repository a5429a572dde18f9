package oracle.dbtools.common.config;

/**
 * Raised for settings that turn on two ways of authenticating requests with database
 * credentials at once: {@code security.requestAuthenticationFunction} and
 * {@code jdbc.auth.enabled=true}. Only one of them may be used.
 */
public class BasicAuthStrategyException extends IllegalStateException
{
    /**
     * Creates the exception.
     */
    public BasicAuthStrategyException()
    {
        // The message is fixed and names both settings; there is no cause.
        super("security.requestAuthenticationFunction and jdbc.auth.enabled=true cannot be used together");
    }

    private static final long serialVersionUID = 1L;
}
