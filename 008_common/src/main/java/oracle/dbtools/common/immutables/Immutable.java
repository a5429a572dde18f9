package oracle.dbtools.common.immutables;

/**
 * Marks a value whose contents never change once built; changes are made by building a new
 * value.
 */
public interface Immutable
{
    /**
     * Builds an immutable value.
     *
     * @param <T>
     *            the class of value built
     */
    interface Builder<T>
    {
        /**
         * Returns a value made from what the builder holds at the time of the call.
         */
        T build();
    }
}
