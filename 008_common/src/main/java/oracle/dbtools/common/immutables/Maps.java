package oracle.dbtools.common.immutables;

import java.util.Map;

/**
 * Creates {@link ImmutableMap}s. {@link Immutables#maps()} gives the shared instance.
 *
 * @param <K>
 *            the class of keys
 * @param <V>
 *            the class of values
 */
public final class Maps<K, V>
{
    Maps()
    {
    }

    /**
     * An empty builder, keeping keys in insertion order unless told otherwise.
     */
    public ImmutableMap.Builder<K, V> builder()
    {
        return new ImmutableMapImpl.Builder<>();
    }

    /**
     * A builder seeded with the entries of the map, in its iteration order; a null map gives an
     * empty builder.
     */
    public ImmutableMap.Builder<K, V> builder(final Map<? extends K, ? extends V> entries)
    {
        final ImmutableMap.Builder<K, V> builder = new ImmutableMapImpl.Builder<>();
        if (entries != null)
        {
            builder.add(entries);
        }
        return builder;
    }

    /**
     * A copy of the map whose keys are matched ignoring case; a null map gives an empty one.
     */
    public <T> ImmutableMap<String, T> caseInsensitive(final Map<String, ? extends T> source)
    {
        // The comparator is set before any entry is added, so every key goes in matched under it.
        final ImmutableMap.Builder<String, T> builder = new ImmutableMapImpl.Builder<String, T>()
                .comparator(String.CASE_INSENSITIVE_ORDER);
        if (source != null)
        {
            builder.add(source);
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    public ImmutableMap<K, V> empty()
    {
        // One shared empty map serves every key and value type; the wildcard cast is needed
        // because the generic types are unrelated.
        return (ImmutableMap<K, V>) (ImmutableMap<?, ?>) ImmutableMapImpl.EMPTY;
    }

    /**
     * An entry that cannot be changed.
     */
    public Map.Entry<K, V> entry(final K key, final V value)
    {
        return new ImmutableMapImpl.Entry<>(key, value);
    }
}
