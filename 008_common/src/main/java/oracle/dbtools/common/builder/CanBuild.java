package oracle.dbtools.common.builder;

/**
 * A builder: something that makes an instance of a type from what it was told.
 *
 * @param <T> the type made
 */
public interface CanBuild<T>
{
    /**
     * Makes the instance.
     *
     * @return the instance
     */
    T build();
}
