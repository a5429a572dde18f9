package oracle.dbtools.common.immutables;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Creates {@link ImmutableMultiMap}s. {@link Immutables#multiMaps()} gives the shared instance.
 *
 * @param <K>
 *            the class of keys
 * @param <V>
 *            the class of values
 */
public final class MultiMaps<K, V>
{
    MultiMaps()
    {
    }

    /**
     * An empty builder, keeping keys in insertion order unless told otherwise.
     */
    public ImmutableMultiMap.Builder<K, V> builder()
    {
        return new ImmutableMultiMapImpl.Builder<>();
    }

    /**
     * A copy of the multimap whose keys are matched ignoring case; values of keys that differ only
     * in case are joined under the first spelling seen.
     */
    public <T> ImmutableMultiMap<String, T> caseInsensitive(final MultiMap<String, ? extends T> source)
    {
        // The comparator is set before adding, which also makes the result sorted by that order. A
        // null source gives an empty multimap.
        return new ImmutableMultiMapImpl.Builder<String, T>().comparator(String.CASE_INSENSITIVE_ORDER).add(source)
                .build();
    }

    @SuppressWarnings("unchecked")
    public ImmutableMultiMap<K, V> empty()
    {
        return (ImmutableMultiMap<K, V>) (ImmutableMultiMap<?, ?>) ImmutableMultiMapImpl.EMPTY;
    }
}
