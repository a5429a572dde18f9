package oracle.dbtools.common.util;

/**
 * A read only association of keys to one or more values, iterated by key in the order the keys
 * were first added; made by {@link MultiAssociativeArrays#builder()}.
 *
 * @param <K>
 *            the class of keys
 * @param <V>
 *            the class of values
 */
public interface MultiAssociativeArray<K, V> extends Iterable<K>
{
    /**
     * The first value of the key, or null when it has none.
     */
    V get(Object key);

    /**
     * The keys, in the order first added.
     */
    Iterable<K> keys();

    /**
     * The values of the key, in the order added, or null when it has none.
     */
    Iterable<V> values(Object key);
}
