/*
 * Holds map entries in a private LinkedHashMap or TreeMap, chosen by the ordering, which the
 * builder copies at build time so later builder calls never touch a built map. The builder swaps
 * its own backing map whenever the ordering or comparator changes, copying the entries it already
 * holds into the new kind of map. The constructor makes the entry set, key set and values once;
 * entries are snapshotted as Entry objects that refuse setValue. Lookups and the key set go
 * through the backing map, so a comparator decides which keys match. modify() rebuilds a builder
 * with the same ordering, comparator and entries.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;

/**
 * An {@link ImmutableMap} over a private map that nothing changes after it is built. Lookups use
 * that map's own key matching, so a map built with a comparator (for example one that ignores
 * case) finds keys by that comparator.
 */
final class ImmutableMapImpl<K, V> extends AbstractMap<K, V> implements ImmutableMap<K, V>
{
    /**
     * Builds an {@link ImmutableMapImpl}; insertion order unless told otherwise. Adding a key
     * again replaces its value.
     */
    static final class Builder<K, V> implements ImmutableMap.Builder<K, V>
    {
        Builder()
        {
        }

        @Override
        public Builder<K, V> add(final ImmutableMap<? extends K, ? extends V> source)
        {
            // The cast makes the call pick the Map overload instead of this one; a null source
            // then adds nothing.
            return add((Map<? extends K, ? extends V>) source);
        }

        @Override
        public Builder<K, V> add(final K key, final V value)
        {
            // In a LinkedHashMap a repeated key keeps its first position. In a TreeMap keys match
            // by comparator, and the stored key stays: with a case-ignoring comparator, adding "A"
            // then "a" leaves key "A" with the second value.
            entries.put(key, value);
            return this;
        }

        @Override
        public Builder<K, V> add(final KeyedLookup<? extends K, ? extends V> source)
        {
            // A null source adds nothing; otherwise its entries are added in the order its entry
            // set gives.
            return source == null ? this : addAll(source.entrySet());
        }

        @Override
        public Builder<K, V> add(final Map<? extends K, ? extends V> source)
        {
            return source == null ? this : addAll(source.entrySet());
        }

        @Override
        public ImmutableMap<K, V> build()
        {
            // The built map gets its own copy of the entries in a map of the same kind.
            return new ImmutableMapImpl<>(copy(entries, ordering, comparator), ordering, comparator);
        }

        @Override
        public Builder<K, V> clear()
        {
            entries.clear();
            return this;
        }

        @Override
        public Builder<K, V> comparator(final Comparator<? super K> comparator)
        {
            // A non-null comparator forces SORTED. A null one leaves the ordering alone, so a
            // SORTED builder then orders keys naturally.
            this.comparator = comparator;
            if (comparator != null)
            {
                ordering = Ordering.SORTED;
            }
            // The copy can merge keys: a LinkedHashMap holding "a" and "A" moved under a
            // case-ignoring comparator keeps key "a" with the value of "A".
            entries = copy(entries, ordering, comparator);
            return this;
        }

        @Override
        public boolean containsKey(final Object key)
        {
            return entries.containsKey(key);
        }

        @Override
        public V get(final Object key)
        {
            return entries.get(key);
        }

        @Override
        public boolean isEmpty()
        {
            return entries.isEmpty();
        }

        @Override
        public Builder<K, V> ordering(final Ordering ordering)
        {
            // Null means INSERTION, and INSERTION drops the comparator, which a LinkedHashMap
            // cannot use.
            this.ordering = ordering == null ? Ordering.INSERTION : ordering;
            if (this.ordering == Ordering.INSERTION)
            {
                comparator = null;
            }
            // Going from SORTED to INSERTION copies from the TreeMap, so the current sorted order
            // becomes the new insertion order.
            entries = copy(entries, this.ordering, comparator);
            return this;
        }

        @Override
        public Builder<K, V> remove(final Object key)
        {
            // In sorted mode the comparator decides which key is removed; in insertion mode,
            // equals does.
            entries.remove(key);
            return this;
        }

        @Override
        public int size()
        {
            return entries.size();
        }

        @Override
        public String toString()
        {
            return entries.toString();
        }

        private Builder<K, V> addAll(final Iterable<? extends Map.Entry<? extends K, ? extends V>> source)
        {
            for (final Map.Entry<? extends K, ? extends V> entry : source)
            {
                // Later entries with an equal key replace earlier values.
                entries.put(entry.getKey(), entry.getValue());
            }
            return this;
        }

        private Comparator<? super K> comparator;
        private Map<K, V> entries = new LinkedHashMap<>();
        private Ordering ordering = Ordering.INSERTION;
    }

    /**
     * An entry that cannot be changed.
     */
    static final class Entry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> implements ImmutableEntry<K, V>
    {
        Entry(final K key, final V value)
        {
            // Key and value are fixed here, so the entry set is unaffected by anything done to the
            // backing map's own entries.
            super(key, value);
        }

        @Override
        @Deprecated
        public V setValue(final V value)
        {
            throw new UnsupportedOperationException();
        }

        private static final long serialVersionUID = 1L;
    }

    ImmutableMapImpl(final Map<K, V> entries, final Ordering ordering, final Comparator<? super K> comparator)
    {
        // The map is stored without copying; build and EMPTY each pass a fresh map.
        this.entries = entries;
        this.ordering = ordering;
        this.comparator = comparator;
        final Set<Map.Entry<K, V>> entrySet = new LinkedHashSet<>();
        for (final Map.Entry<K, V> entry : entries.entrySet())
        {
            // Entries go in the map's iteration order, so the entry set keeps the map's ordering.
            entrySet.add(new Entry<>(entry.getKey(), entry.getValue()));
        }
        this.entrySet = new ImmutableSetImpl<>(entrySet, ordering, null);
        // The key set wraps the map's own key set, so its membership tests use the map's key
        // matching, comparator included.
        this.keySet = new ImmutableSetImpl<>(Collections.unmodifiableSet(entries.keySet()), ordering, comparator);
        // Values are copied into a list in key order, keeping repeated values.
        this.values = new ImmutableListImpl<>(new ArrayList<>(entries.values()));
    }

    @Override
    @Deprecated
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Comparator<? super K> comparator()
    {
        return comparator;
    }

    @Override
    public boolean containsKey(final Object key)
    {
        return entries.containsKey(key);
    }

    @Override
    public ImmutableSet<Map.Entry<K, V>> entrySet()
    {
        return entrySet;
    }

    @Override
    public V get(final Object key)
    {
        return entries.get(key);
    }

    @Override
    public ImmutableSet<K> keySet()
    {
        return keySet;
    }

    @Override
    public ImmutableMap.Builder<K, V> modify()
    {
        final Builder<K, V> builder = new Builder<>();
        // Ordering and comparator are set before the entries are added, so the entries go straight
        // into the right kind of map with no re-copy.
        builder.ordering(ordering);
        if (comparator != null)
        {
            builder.comparator(comparator);
        }
        return builder.add(entries);
    }

    @Override
    public Ordering ordering()
    {
        return ordering;
    }

    @Override
    @Deprecated
    public V put(final K key, final V value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void putAll(final Map<? extends K, ? extends V> source)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public V remove(final Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size()
    {
        return entries.size();
    }

    @Override
    public ImmutableCollection<V> values()
    {
        return values;
    }

    /**
     * A new map of the entries, kept in the order asked for.
     */
    static <K, V> Map<K, V> copy(final Map<K, V> entries, final Ordering ordering, final Comparator<? super K> comparator)
    {
        // Into a TreeMap, keys that the comparator treats as equal merge; the first key stays with
        // the last value.
        final Map<K, V> copy = newMap(ordering, comparator);
        copy.putAll(entries);
        return copy;
    }

    /**
     * A new empty map that keeps its keys in the order asked for.
     */
    static <K, V> Map<K, V> newMap(final Ordering ordering, final Comparator<? super K> comparator)
    {
        // Only SORTED gives a TreeMap; with a null comparator its keys must be Comparable, or
        // inserting one throws ClassCastException.
        return (ordering == Ordering.SORTED) ? new TreeMap<>(comparator) : new LinkedHashMap<>();
    }

    private final Comparator<? super K> comparator;
    private final Map<K, V> entries;
    private final ImmutableSet<Map.Entry<K, V>> entrySet;
    private final ImmutableSet<K> keySet;
    private final Ordering ordering;
    private final ImmutableCollection<V> values;

    /**
     * A shared empty map in insertion order with no comparator.
     */
    static final ImmutableMapImpl<Object, Object> EMPTY = new ImmutableMapImpl<>(new LinkedHashMap<>(),
            Ordering.INSERTION, null);
}
