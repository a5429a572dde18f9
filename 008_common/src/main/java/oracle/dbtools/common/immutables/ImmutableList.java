package oracle.dbtools.common.immutables;

import java.util.List;

/**
 * Represents a deeply immutable {@link List}.
 *
 * @param <V>
 *            the class of values held within this collection.
 */
public interface ImmutableList<V> extends ImmutableCollection<V>, List<V> {
    /**
     * Every change method returns the builder for chaining. build() produces the immutable list.
     */
    interface Builder<V> extends ImmutableCollection.Builder<V> {
        @Override
        Builder<V> add(Iterable<V> source);

        @Override
        Builder<V> add(V value);

        @Override
        ImmutableList<V> build();

        @Override
        Builder<V> clear();

        @Override
        Builder<V> remove(Iterable<V> source);

        /**
         * Removes by position, as opposed to remove(Iterable), which removes the given values.
         */
        Builder<V> remove(int index);
    }

    /**
     * Narrowed to ImmutableListIterator, so iteration keeps the immutable type.
     */
    @Override
    ImmutableListIterator<V> listIterator();

    @Override
    ImmutableListIterator<V> listIterator(final int index);

    /**
     * Changes go through modify() and then build(), which yield a new list.
     */
    ImmutableList.Builder<V> modify();

    /**
     * Do not use this method since it violates the immutability of this interface.
     */
    @Override
    @Deprecated
    V remove(final int index) throws UnsupportedOperationException;

    /**
     * Do not use this method since it violates the immutability of this interface.
     */
    @Override
    @Deprecated
    V set(final int index, final V element) throws UnsupportedOperationException;
}
