package oracle.dbtools.common.errors;

/**
 * The kinds of problem that make a database service unavailable.
 */
public enum ServiceUnavailableError
{
    /** The account used by the pool is locked. */
    ACCOUNT_LOCKED,
    /** The configuration could not be used, for a reason not listed here. */
    BAD_CONFIGURATION,
    /** No configuration exists for the requested pool. */
    CONFIGURATION_DOES_NOT_EXIST,
    /** The configuration is a template that needs a service name before it can be used. */
    CONFIGURATION_IS_TEMPLATE,
    /** The requested pluggable database does not exist. */
    CONTAINER_DOES_NOT_EXIST,
    /** The user name or password is wrong. */
    INVALID_CREDENTIALS,
    /** The database allows no more sessions. */
    MAX_SESSIONS_EXCEEDED,
    /** No password was configured. */
    MISSING_PASSWORD,
    /** No password was found in the configured wallet. */
    MISSING_WALLET_PASSWORD,
    /** The password has expired. */
    PASSWORD_EXPIRED,
    /** The schema may not be used through a proxy connection. */
    PROXY_FORBIDDEN,
    /** The pool user may not proxy to the schema. */
    PROXY_NOT_AUTHORIZED,
    /** The requested database service does not exist. */
    SERVICE_DOES_NOT_EXIST,
    /** Switching to the requested container failed. */
    SET_CONTAINER_FAILED;

    /**
     * Whether the problem is that the requested pool, service or container does not exist, as
     * opposed to existing but failing.
     *
     * @return true for the "does not exist" kinds
     */
    public boolean isDoesNotExist()
    {
        // Every "does not exist" kind is also in mayHaveStaleMetadata; keep both lists in step
        // when adding constants.
        switch (this)
        {
        case CONFIGURATION_DOES_NOT_EXIST:
        case CONTAINER_DOES_NOT_EXIST:
        case SERVICE_DOES_NOT_EXIST:
            return true;
        // New constants fall to default and count as false.
        default:
            return false;
        }
    }

    /**
     * Whether the problem may come from out of date information about where a request should go,
     * so that looking the target up again might help.
     *
     * @return true for missing targets and for credentials that may have changed
     */
    public boolean mayHaveStaleMetadata()
    {
        switch (this)
        {
        case CONFIGURATION_DOES_NOT_EXIST:
        case CONTAINER_DOES_NOT_EXIST:
        case SERVICE_DOES_NOT_EXIST:
        // Credentials and proxy rights may have changed since the target was looked up, so these
        // also count.
        case INVALID_CREDENTIALS:
        case PROXY_NOT_AUTHORIZED:
            return true;
        default:
            return false;
        }
    }
}
