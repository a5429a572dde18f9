package oracle.dbtools.common.immutables;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.util.HasKeys;
import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Represents a map in which each key may be associated with multiple values but whose value collections cannot be modified.
 *
 * @param <K>
 *            the class of keys held within this map.
 * @param <V>
 *            the class of values held within this map.
 *
 * @see MultiMap
 */
public interface ImmutableMultiMap<K, V> extends MultiMap<K, V>, HasKeys<K>, Lookup<V>, HasOrdering<K>, Immutable {
    /**
     * Builder for the multimap. Change methods return the builder for chaining, and containsKey
     * and contains can be queried while it is being filled.
     */
    interface Builder<K, V> extends Immutable.Builder<ImmutableMultiMap<K, V>>, HasOrdering.Builder<K>, HasSize {
        Builder<K, V> add(K key, V value);

        Builder<K, V> set(K key, V value);

        Builder<K, V> add(KeyedLookup<? extends K, ? extends V> source);

        Builder<K, V> add(Map<? extends K, ? extends V> source);

        Builder<K, V> add(MultiMap<? extends K, ? extends V> source);

        @Override
        ImmutableMultiMap<K, V> build();

        Builder<K, V> clear();

        /**
         * Sets how keys are ordered in the built multimap.
         */
        @Override
        Builder<K, V> comparator(Comparator<? super K> c);

        boolean containsKey(Object key);

        @Override
        Builder<K, V> ordering(Ordering ordering);

        Builder<K, V> remove(Object key);

        Builder<K, V> remove(Object key, Object value);

        boolean contains(Object key, Object value);
    }

    /**
     * HyperlinkSet.values() walks these entries to list every value across all keys.
     */
    @Override
    ImmutableCollection<Map.Entry<K, V>> entries();

    /**
     * Returns a single value for the key. values(key) returns the whole collection for it.
     */
    @Override
    V get(Object key);

    @Override
    ImmutableSet<K> keySet();

    /**
     * Exposes each key with its collection of values as an ImmutableMap.
     */
    @Override
    ImmutableMap<K, Collection<V>> map();

    ImmutableMultiMap.Builder<K, V> modify();

    @Override
    ImmutableCollection<V> values(Object key);
}
