/*
 * Holds a multimap that is fixed once built. A mutable builder gathers values under keys, one list
 * per key, and build passes that map to the constructor. The constructor copies it in the
 * requested key order, wraps each value list, and derives a flattened entry list and a total value
 * count. Reads go through the wrapped key map. modify starts a new builder with the same ordering,
 * comparator and values, so a change always yields a new instance. The static copy helper does the
 * reordering for both the builder and the constructor.
 */
package oracle.dbtools.common.immutables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.KeyedLookup;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * An {@link ImmutableMultiMap} over a private map of keys to value lists that nothing changes
 * after it is built. Key lookups use that map's own key matching.
 */
final class ImmutableMultiMapImpl<K, V> implements ImmutableMultiMap<K, V>
{
    /**
     * Builds an {@link ImmutableMultiMapImpl}; keys in insertion order unless told otherwise,
     * values of a key in the order added.
     */
    static final class Builder<K, V> implements ImmutableMultiMap.Builder<K, V>
    {
        Builder()
        {
        }

        @Override
        public Builder<K, V> add(final K key, final V value)
        {
            // A key's list is created only with its first value, so a key in the builder always
            // has at least one value. remove(key, value) keeps this by dropping the key when its
            // list empties.
            List<V> values = entries.get(key);
            if (values == null)
            {
                values = new ArrayList<>();
                entries.put(key, values);
            }
            values.add(value);
            return this;
        }

        @Override
        public Builder<K, V> add(final KeyedLookup<? extends K, ? extends V> source)
        {
            // A null source is ignored. Otherwise each entry is added one at a time, so a value
            // for a key already present is appended, not replaced.
            return source == null ? this : addAll(source.entrySet());
        }

        @Override
        public Builder<K, V> add(final Map<? extends K, ? extends V> source)
        {
            return source == null ? this : addAll(source.entrySet());
        }

        @Override
        public Builder<K, V> add(final MultiMap<? extends K, ? extends V> source)
        {
            return source == null ? this : addAll(source.entries());
        }

        @Override
        public ImmutableMultiMap<K, V> build()
        {
            // The builder's live map is passed, but the constructor copies it and its value lists,
            // so later changes to this builder do not reach the built instance.
            return new ImmutableMultiMapImpl<>(entries, ordering, comparator);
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
            // A non-null comparator forces SORTED. A null one keeps the current ordering, so a
            // builder already SORTED stays SORTED without a comparator. Entries are recopied at
            // once, so contains and remove use the new key matching.
            this.comparator = comparator;
            if (comparator != null)
            {
                ordering = Ordering.SORTED;
            }
            entries = copy(entries, ordering, comparator);
            return this;
        }

        @Override
        public boolean contains(final Object key, final Object value)
        {
            final List<V> values = entries.get(key);
            return values != null && values.contains(value);
        }

        @Override
        public boolean containsKey(final Object key)
        {
            return entries.containsKey(key);
        }

        @Override
        public boolean isEmpty()
        {
            return entries.isEmpty();
        }

        @Override
        public Builder<K, V> ordering(final Ordering ordering)
        {
            // Null means INSERTION, and INSERTION discards any comparator, so calling
            // ordering(INSERTION) after comparator(...) undoes the sort.
            this.ordering = ordering == null ? Ordering.INSERTION : ordering;
            if (this.ordering == Ordering.INSERTION)
            {
                comparator = null;
            }
            entries = copy(entries, this.ordering, comparator);
            return this;
        }

        @Override
        public Builder<K, V> remove(final Object key)
        {
            entries.remove(key);
            return this;
        }

        @Override
        public Builder<K, V> remove(final Object key, final Object value)
        {
            final List<V> values = entries.get(key);
            if (values != null)
            {
                // Only the first equal value is removed. For a:[1,1,2], remove(a,1) leaves
                // a:[1,2], and later removing 1 and 2 drops key a.
                values.remove(value);
                if (values.isEmpty())
                {
                    entries.remove(key);
                }
            }
            return this;
        }

        @Override
        public Builder<K, V> set(final K key, final V value)
        {
            // Replaces all values of the key with this one value, unlike add, which appends.
            final List<V> values = new ArrayList<>();
            values.add(value);
            entries.put(key, values);
            return this;
        }

        @Override
        public int size()
        {
            // Counts values, not keys: {a:[1,2], b:[3]} gives 3.
            int size = 0;
            for (final List<V> values : entries.values())
            {
                size += values.size();
            }
            return size;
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
                add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        private Comparator<? super K> comparator;
        private Map<K, List<V>> entries = new LinkedHashMap<>();
        private Ordering ordering = Ordering.INSERTION;
    }

    ImmutableMultiMapImpl(final Map<K, List<V>> source, final Ordering ordering, final Comparator<? super K> comparator)
    {
        this.ordering = ordering;
        this.comparator = comparator;
        final Map<K, Collection<V>> map = ImmutableMapImpl.newMap(ordering, comparator);
        final List<Map.Entry<K, V>> all = new ArrayList<>();
        int size = 0;
        for (final Map.Entry<K, List<V>> entry : copy(source, ordering, comparator).entrySet())
        {
            final ImmutableList<V> values = new ImmutableListImpl<>(entry.getValue());
            map.put(entry.getKey(), values);
            for (final V value : values)
            {
                all.add(new ImmutableMapImpl.Entry<>(entry.getKey(), value));
            }
            size += values.size();
        }
        // Pairs are flattened in key order, then in each key's value order. size counts these
        // pairs, so isEmpty is true only when there are no values.
        this.entries = new ImmutableListImpl<>(all);
        this.map = new ImmutableMapImpl<>(map, ordering, comparator);
        this.size = size;
    }

    @Override
    public Comparator<? super K> comparator()
    {
        return comparator;
    }

    @Override
    public boolean containsKey(final Object key)
    {
        return map.containsKey(key);
    }

    @Override
    public ImmutableCollection<Map.Entry<K, V>> entries()
    {
        return entries;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof MultiMap))
        {
            return false;
        }
        // Only the key-to-values maps are compared, so ordering and comparator do not affect
        // equality; hashCode uses the same map to stay consistent.
        final Map<?, ?> other = ((MultiMap<?, ?>) obj).map();
        return other != null && map.equals(other);
    }

    @Override
    public V get(final Object key)
    {
        final Collection<V> values = map.get(key);
        // Gives the first value of the key, or null for a missing key.
        if (values == null || values.isEmpty())
        {
            return null;
        }
        final Iterator<V> first = values.iterator();
        return first.next();
    }

    @Override
    public int hashCode()
    {
        return map.hashCode();
    }

    @Override
    public boolean isEmpty()
    {
        return size == 0;
    }

    @Override
    public ImmutableSet<K> keySet()
    {
        return map.keySet();
    }

    @Override
    public ImmutableMap<K, Collection<V>> map()
    {
        return map;
    }

    @Override
    public ImmutableMultiMap.Builder<K, V> modify()
    {
        final Builder<K, V> builder = new Builder<>();
        // Ordering is set before the comparator because ordering(INSERTION) would clear a
        // comparator set earlier. Both are set before the values are added, so the values are
        // copied once, in the final order.
        builder.ordering(ordering);
        if (comparator != null)
        {
            builder.comparator(comparator);
        }
        return builder.add(this);
    }

    @Override
    public Ordering ordering()
    {
        return ordering;
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public String toString()
    {
        return map.toString();
    }

    @Override
    public ImmutableCollection<V> values(final Object key)
    {
        final Collection<V> values = map.get(key);
        if (values == null)
        {
            // A missing key gives an empty list rather than null.
            return new ImmutableListImpl<>(Collections.<V>emptyList());
        }
        // The cast holds because the constructor stores an ImmutableList for every key.
        return (ImmutableCollection<V>) values;
    }

    /**
     * A new map of the entries, kept in the order asked for; the value lists are copied.
     */
    static <K, V> Map<K, List<V>> copy(final Map<K, List<V>> entries, final Ordering ordering,
            final Comparator<? super K> comparator)
    {
        final Map<K, List<V>> copy = ImmutableMapImpl.newMap(ordering, comparator);
        for (final Map.Entry<K, List<V>> entry : entries.entrySet())
        {
            // If the new map treats two source keys as one, e.g. A then a under
            // String.CASE_INSENSITIVE_ORDER, the later key's values are appended to the list
            // stored under the first key.
            final List<V> existing = copy.get(entry.getKey());
            if (existing == null)
            {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            else
            {
                existing.addAll(entry.getValue());
            }
        }
        return copy;
    }

    private final Comparator<? super K> comparator;
    private final ImmutableCollection<Map.Entry<K, V>> entries;
    private final ImmutableMap<K, Collection<V>> map;
    private final Ordering ordering;
    private final int size;

    static final ImmutableMultiMapImpl<Object, Object> EMPTY = new ImmutableMultiMapImpl<>(new LinkedHashMap<>(),
            Ordering.INSERTION, null);
}
