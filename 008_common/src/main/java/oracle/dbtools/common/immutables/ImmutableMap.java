package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Lookup;
import oracle.dbtools.common.util.Ordering;

/**
 * Represents a map whose keys--and thus the entries themselves--cannot be changed.
 *
 * @param <K>
 *            the class of keys held within this map.
 * @param <V>
 *            the class of values held within this map.
 */
public interface ImmutableMap<K, V> extends Map<K, V>, KeyedLookup<K, V>, HasOrdering<K>, Immutable {
    /**
     * The builder is also a Lookup with a size, so its contents can be queried while it is being
     * filled.
     */
    interface Builder<K, V> extends Immutable.Builder<ImmutableMap<K, V>>, HasOrdering.Builder<K>, HasSize, Lookup<V> {
        boolean containsKey(final Object key);

        Builder<K, V> add(K key, V value);

        Builder<K, V> add(KeyedLookup<? extends K, ? extends V> source);

        /**
         * An ImmutableMap is both a Map and a KeyedLookup. Without this overload, passing one
         * would be an ambiguous call between add(KeyedLookup) and add(Map).
         */
        Builder<K, V> add(ImmutableMap<? extends K, ? extends V> source);

        Builder<K, V> add(Map<? extends K, ? extends V> source);

        @Override
        ImmutableMap<K, V> build();

        Builder<K, V> clear();

        /**
         * Overridden to return this builder type, so chained calls keep the map builder methods
         * available.
         */
        @Override
        Builder<K, V> comparator(Comparator<? super K> comparator);

        @Override
        Builder<K, V> ordering(Ordering ordering);

        Builder<K, V> remove(Object key);
    }

    /**
     * A dummy interface that specifies the method {@link #setValue(Object)} as being deprecated.
     *
     * @param <K>
     *            the class of a key held within this entry.
     * @param <V>
     *            the class of a value held within this entry.
     */
    interface ImmutableEntry<K, V> extends Map.Entry<K, V> {
        /**
         * IMPORTANT: This should never be called.
         */
        @Override
        @Deprecated
        V setValue(final V value) throws UnsupportedOperationException;
    }

    /**
     * Deprecated and declared to throw UnsupportedOperationException. Use modify() and build() to
     * get a changed map.
     */
    @Override
    @Deprecated
    void clear() throws UnsupportedOperationException;

    /**
     * Views are narrowed to immutable types, so callers cannot change the map through them.
     */
    @Override
    ImmutableSet<Map.Entry<K, V>> entrySet();

    @Override
    ImmutableSet<K> keySet();

    ImmutableMap.Builder<K, V> modify();

    @Override
    @Deprecated
    V put(K key, V value) throws UnsupportedOperationException;

    @Override
    @Deprecated
    void putAll(Map<? extends K, ? extends V> source) throws UnsupportedOperationException;

    @Override
    @Deprecated
    V remove(Object key) throws UnsupportedOperationException;

    @Override
    ImmutableCollection<V> values();
}
