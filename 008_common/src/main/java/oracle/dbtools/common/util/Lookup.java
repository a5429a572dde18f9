package oracle.dbtools.common.util;

/**
 * Finds a value by key.
 *
 * @param <V>
 *            the class of values
 */
public interface Lookup<V>
{
    /**
     * The value of the key, or null when there is none.
     */
    V get(Object key);
}
