package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Set;

import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.Ordering;

/**
 * A {@link Set} whose contents cannot be changed.
 *
 * @param <V>
 *            the class of values held within this set.
 */
public interface ImmutableSet<V> extends ImmutableCollection<V>, Set<V>, HasOrdering<V>
{
    /**
     * Every change method returns the builder for chaining; adding a value already present
     * changes nothing.
     */
    interface Builder<V> extends ImmutableCollection.Builder<V>, HasOrdering.Builder<V>
    {
        @Override
        Builder<V> add(Iterable<V> source);

        @Override
        Builder<V> add(V value);

        @Override
        ImmutableSet<V> build();

        @Override
        Builder<V> clear();

        @Override
        Builder<V> comparator(Comparator<? super V> comparator);

        @Override
        Builder<V> ordering(Ordering ordering);

        Builder<V> remove(Object value);

        @Override
        Builder<V> remove(Iterable<V> source);
    }

    /**
     * A builder holding this set's values, ordering and comparator; changing it leaves this set as
     * it is.
     */
    @Override
    ImmutableSet.Builder<V> modify();
}
