package oracle.dbtools.common.immutables;

import java.util.Collection;

import oracle.dbtools.common.util.HasSize;

/**
 * A {@link Collection} whose contents cannot be changed: the changing methods of
 * {@link Collection} throw {@link UnsupportedOperationException}.
 *
 * @param <V>
 *            the class of values held within this collection.
 */
public interface ImmutableCollection<V> extends Collection<V>, Immutable
{
    /**
     * Every change method returns the builder for chaining; the values added so far can be
     * queried.
     */
    interface Builder<V> extends Immutable.Builder<ImmutableCollection<V>>, HasSize
    {
        Builder<V> add(Iterable<V> source);

        Builder<V> add(V value);

        @Override
        ImmutableCollection<V> build();

        /**
         * Empties the builder so that it can be filled again.
         */
        Builder<V> clear();

        boolean contains(Object value);

        /**
         * Removes each value of the source from the values added so far.
         */
        Builder<V> remove(Iterable<V> source);
    }

    /**
     * A builder seeded with this collection's values.
     */
    Builder<V> modify();
}
