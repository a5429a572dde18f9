/*
 * Holds its values in an unmodifiable view over a list that only this object references, so a
 * built list never changes. The builder gathers values in its own ArrayList and copies it on
 * build; later builder calls never reach lists already built. Reads go straight to the view.
 * AbstractList drives iteration through get and size, and its default add throws. The list and its
 * iterator refuse every other change with UnsupportedOperationException, and modify() starts a new
 * builder from the current values so changes yield a new list.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * An {@link ImmutableList} over a private copy of its values.
 */
final class ImmutableListImpl<V> extends AbstractList<V> implements ImmutableList<V>, RandomAccess
{
    /**
     * Builds an {@link ImmutableListImpl}.
     */
    static final class Builder<V> implements ImmutableList.Builder<V>
    {
        Builder()
        {
        }

        /**
         * Seeds the builder with the source's values in iteration order; a null source leaves it
         * empty.
         */
        Builder(final Iterable<? extends V> source)
        {
            if (source != null)
            {
                source.forEach(values::add);
            }
        }

        @Override
        public Builder<V> add(final Iterable<V> source)
        {
            // A null source adds nothing, while add(V) stores a null value as an element.
            if (source != null)
            {
                source.forEach(values::add);
            }
            return this;
        }

        @Override
        public Builder<V> add(final V value)
        {
            values.add(value);
            return this;
        }

        @Override
        public ImmutableList<V> build()
        {
            // Copies the working list so that later add, remove or clear calls on this builder do
            // not show through the built list.
            return new ImmutableListImpl<>(new ArrayList<>(values));
        }

        @Override
        public Builder<V> clear()
        {
            values.clear();
            return this;
        }

        @Override
        public boolean contains(final Object value)
        {
            return values.contains(value);
        }

        @Override
        public boolean isEmpty()
        {
            return values.isEmpty();
        }

        @Override
        public Builder<V> remove(final Iterable<V> source)
        {
            if (source != null)
            {
                // ArrayList.remove(Object) drops only the first equal element, so each source
                // value removes one occurrence: values [a, b, a] less source [a] gives [b, a].
                source.forEach(values::remove);
            }
            return this;
        }

        @Override
        public Builder<V> remove(final int index)
        {
            // Removes by position; an index outside 0 to size-1 throws IndexOutOfBoundsException
            // from the ArrayList.
            values.remove(index);
            return this;
        }

        @Override
        public int size()
        {
            return values.size();
        }

        @Override
        public String toString()
        {
            return values.toString();
        }

        private final List<V> values = new ArrayList<>();
    }

    /**
     * The list iterator, refusing changes.
     */
    private static final class ListIteratorImpl<V> implements ImmutableListIterator<V>
    {
        /**
         * Wraps an iterator of the unmodifiable view; moves pass through, while changes are
         * refused here before reaching it.
         */
        private ListIteratorImpl(final ListIterator<V> iterator)
        {
            this.iterator = iterator;
        }

        @Override
        @Deprecated
        public void add(final V value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        @Override
        public boolean hasPrevious()
        {
            return iterator.hasPrevious();
        }

        @Override
        public V next()
        {
            return iterator.next();
        }

        @Override
        public int nextIndex()
        {
            return iterator.nextIndex();
        }

        @Override
        public V previous()
        {
            return iterator.previous();
        }

        @Override
        public int previousIndex()
        {
            return iterator.previousIndex();
        }

        @Override
        @Deprecated
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        public void set(final V value)
        {
            throw new UnsupportedOperationException();
        }

        private final ListIterator<V> iterator;
    }

    ImmutableListImpl(final List<V> values)
    {
        // The list is wrapped, not copied; the builder, ImmutableMapImpl and EMPTY each hand in a
        // fresh ArrayList that nothing else holds.
        this.values = Collections.unmodifiableList(values);
    }

    @Override
    public V get(final int index)
    {
        return values.get(index);
    }

    @Override
    public ImmutableListIterator<V> listIterator()
    {
        return new ListIteratorImpl<>(values.listIterator());
    }

    @Override
    public ImmutableListIterator<V> listIterator(final int index)
    {
        return new ListIteratorImpl<>(values.listIterator(index));
    }

    @Override
    public ImmutableList.Builder<V> modify()
    {
        // The builder copies these values into its own list, so changing it leaves this list as it
        // is.
        return new Builder<>(values);
    }

    @Override
    @Deprecated
    public V remove(final int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public V set(final int index, final V element)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size()
    {
        return values.size();
    }

    private final List<V> values;

    /**
     * A shared empty list over an ArrayList that nothing else references.
     */
    static final ImmutableListImpl<Object> EMPTY = new ImmutableListImpl<>(new ArrayList<>());
}
