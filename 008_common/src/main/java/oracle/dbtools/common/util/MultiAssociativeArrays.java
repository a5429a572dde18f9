package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds {@link MultiAssociativeArray}s.
 */
public final class MultiAssociativeArrays
{
    /**
     * Collects key and value pairs; adding a key again adds another value.
     */
    public static final class Builder<K, V>
    {
        private Builder()
        {
        }

        public Builder<K, V> add(final K key, final V value)
        {
            List<V> values = entries.get(key);
            if (values == null)
            {
                values = new ArrayList<>();
                entries.put(key, values);
            }
            values.add(value);
            return this;
        }

        public MultiAssociativeArray<K, V> build()
        {
            final Map<K, List<V>> copy = new LinkedHashMap<>();
            for (final Map.Entry<K, List<V>> entry : entries.entrySet())
            {
                copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            return new ArrayImpl<>(Collections.unmodifiableMap(copy));
        }

        private final Map<K, List<V>> entries = new LinkedHashMap<>();
    }

    private static final class ArrayImpl<K, V> implements MultiAssociativeArray<K, V>
    {
        private ArrayImpl(final Map<K, List<V>> entries)
        {
            this.entries = entries;
        }

        @Override
        public V get(final Object key)
        {
            final List<V> values = entries.get(key);
            return (values == null || values.isEmpty()) ? null : values.get(0);
        }

        @Override
        public Iterator<K> iterator()
        {
            return entries.keySet().iterator();
        }

        @Override
        public Iterable<K> keys()
        {
            return entries.keySet();
        }

        @Override
        public String toString()
        {
            return entries.toString();
        }

        @Override
        public Iterable<V> values(final Object key)
        {
            final List<V> values = entries.get(key);
            return values;
        }

        private final Map<K, List<V>> entries;
    }

    private MultiAssociativeArrays()
    {
    }

    public static <K, V> Builder<K, V> builder()
    {
        return new Builder<>();
    }
}
