package oracle.dbtools.common.util;

import java.util.Map;
import java.util.Set;

/**
 * A read only association of keys to values, the query side of a {@link Map}.
 *
 * @param <K>
 *            the class of keys
 * @param <V>
 *            the class of values
 */
public interface KeyedLookup<K, V> extends Lookup<V>, HasKeys<K>, HasSize
{
    /**
     * Entries as in Map.entrySet, for walking keys and values together.
     */
    Set<Map.Entry<K, V>> entrySet();
}
