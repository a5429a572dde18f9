package oracle.dbtools.common.errors;

/**
 * Marks an exception that reports something that was not found.
 */
public interface NotFoundTrait
{
}
