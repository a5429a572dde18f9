package oracle.dbtools.common.immutables;

/**
 * Creates {@link ImmutableSet}s. {@link Immutables#sets()} gives the shared instance.
 *
 * @param <V>
 *            the class of values
 */
public final class Sets<V>
{
    Sets()
    {
    }

    /**
     * An empty builder, keeping values in insertion order unless told otherwise.
     */
    public ImmutableSet.Builder<V> builder()
    {
        return new ImmutableSetImpl.Builder<>();
    }

    /**
     * A builder seeded with the values, in their iteration order.
     */
    public ImmutableSet.Builder<V> builder(final Iterable<? extends V> values)
    {
        // A null iterable gives an empty builder; repeated values are kept once, at their first
        // position.
        return new ImmutableSetImpl.Builder<>(values);
    }

    @SuppressWarnings("unchecked")
    public ImmutableSet<V> empty()
    {
        return (ImmutableSet<V>) (ImmutableSet<?>) ImmutableSetImpl.EMPTY;
    }

    /**
     * A set of the values, in their iteration order.
     */
    public ImmutableSet<V> set(final Iterable<? extends V> values)
    {
        // Repeated values are kept once, at their first position.
        return new ImmutableSetImpl.Builder<V>(values).build();
    }
}
