package oracle.dbtools.common.immutables;

/**
 * Creates {@link ImmutableList}s. {@link Immutables#lists()} gives the shared instance.
 *
 * @param <V>
 *            the class of values
 */
public final class Lists<V>
{
    Lists()
    {
    }

    public ImmutableList.Builder<V> builder()
    {
        return new ImmutableListImpl.Builder<>();
    }

    /**
     * A builder seeded with the values, in their iteration order.
     */
    public ImmutableList.Builder<V> builder(final Iterable<? extends V> values)
    {
        return new ImmutableListImpl.Builder<>(values);
    }

    @SuppressWarnings("unchecked")
    public ImmutableList<V> empty()
    {
        // The cast through a wildcard is needed because the generic types are unrelated; the list
        // holds no values, so none of a wrong type can come out.
        return (ImmutableList<V>) (ImmutableList<?>) ImmutableListImpl.EMPTY;
    }
}
