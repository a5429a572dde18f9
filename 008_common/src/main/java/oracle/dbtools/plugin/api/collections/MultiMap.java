package oracle.dbtools.plugin.api.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map in which each key may have several values, kept in the order they were added.
 *
 * @param <K>
 *            the class of keys
 * @param <V>
 *            the class of values
 */
public interface MultiMap<K, V>
{
    /**
     * Whether the key has any value.
     */
    boolean containsKey(Object key);

    /**
     * Every key and value pair; a key with several values appears once for each value.
     */
    Collection<Map.Entry<K, V>> entries();

    /**
     * The first value of the key, or null when it has none.
     */
    V get(Object key);

    /**
     * Whether there are no key and value pairs.
     */
    boolean isEmpty();

    /**
     * Each key once, however many values it has.
     */
    Set<K> keySet();

    /**
     * Each key with all its values.
     */
    Map<K, Collection<V>> map();

    /**
     * The number of key and value pairs.
     */
    int size();

    /**
     * All the values of the key; empty when it has none.
     */
    Collection<V> values(Object key);
}
