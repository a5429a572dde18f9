package oracle.dbtools.common.util;

/**
 * A read only map from keys to single values, iterated over its keys in a defined order.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface AssociativeArray<K, V> extends Iterable<K>
{
    /**
     * True when the key has a value.
     */
    boolean containsKey(Object key);

    /**
     * The value of the key, or null.
     */
    V get(Object key);

    /**
     * True when there are no keys.
     */
    default boolean isEmpty()
    {
        // Derived from size(), so implementations need not override it.
        return size() == 0;
    }

    /**
     * The number of keys.
     */
    int size();
}
