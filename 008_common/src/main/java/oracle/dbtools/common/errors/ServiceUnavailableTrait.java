package oracle.dbtools.common.errors;

/**
 * Marks an exception that means a service, such as a database pool, cannot be used right now and
 * says which kind of problem stopped it.
 */
public interface ServiceUnavailableTrait
{
    /**
     * The kind of problem.
     *
     * @return the error
     */
    ServiceUnavailableError error();
}
