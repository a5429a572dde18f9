/*
 * Holds a set that is fixed once built. A mutable builder collects values in a LinkedHashSet, or a
 * TreeSet when sorted, and build copies them into a new set that the instance wraps as an
 * unmodifiable view. The ordering and comparator travel with the instance, so modify can rebuild a
 * builder with the same settings and values. The static copy helper does every reordering.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.Ordering;

/**
 * An {@link ImmutableSet} over a set that nothing changes any more: either a private copy or a
 * view of another immutable value.
 */
final class ImmutableSetImpl<V> extends AbstractSet<V> implements ImmutableSet<V>
{
    /**
     * Builds an {@link ImmutableSetImpl}; insertion order unless told otherwise.
     */
    static final class Builder<V> implements ImmutableSet.Builder<V>
    {
        Builder()
        {
        }

        /**
         * Seeds the builder in the source's iteration order, keeping duplicates once; a null
         * source gives an empty builder.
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
        public ImmutableSet<V> build()
        {
            // The values are copied, so later changes to this builder do not reach the built set.
            return new ImmutableSetImpl<>(copy(values, ordering, comparator), ordering, comparator);
        }

        @Override
        public Builder<V> clear()
        {
            values.clear();
            return this;
        }

        @Override
        public Builder<V> comparator(final Comparator<? super V> comparator)
        {
            // A non-null comparator forces SORTED. Values are recopied at once, so values the
            // comparator counts as equal collapse to one.
            this.comparator = comparator;
            if (comparator != null)
            {
                ordering = Ordering.SORTED;
            }
            values = copy(values, ordering, comparator);
            return this;
        }

        @Override
        public boolean contains(final Object value)
        {
            return values.contains(value);
        }

        @Override
        public Builder<V> ordering(final Ordering ordering)
        {
            // Null means INSERTION, which drops the comparator; the values are then recopied in
            // the new order.
            this.ordering = ordering == null ? Ordering.INSERTION : ordering;
            if (this.ordering == Ordering.INSERTION)
            {
                comparator = null;
            }
            values = copy(values, this.ordering, comparator);
            return this;
        }

        @Override
        public Builder<V> remove(final Object value)
        {
            values.remove(value);
            return this;
        }

        @Override
        public Builder<V> remove(final Iterable<V> source)
        {
            if (source != null)
            {
                source.forEach(values::remove);
            }
            return this;
        }

        @Override
        public boolean isEmpty()
        {
            return values.isEmpty();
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

        private Comparator<? super V> comparator;
        private Ordering ordering = Ordering.INSERTION;
        private Set<V> values = new LinkedHashSet<>();
    }

    ImmutableSetImpl(final Set<V> values, final Ordering ordering, final Comparator<? super V> comparator)
    {
        // Wraps without copying, so the set passed in must not be changed elsewhere; build and
        // EMPTY pass new sets.
        this.values = Collections.unmodifiableSet(values);
        this.ordering = ordering;
        this.comparator = comparator;
    }

    @Override
    public Comparator<? super V> comparator()
    {
        return comparator;
    }

    @Override
    public boolean contains(final Object o)
    {
        // For a sorted set, membership follows the comparator, not equals: under
        // String.CASE_INSENSITIVE_ORDER, contains("a") is true for a set holding "A".
        return values.contains(o);
    }

    @Override
    public Iterator<V> iterator()
    {
        return values.iterator();
    }

    @Override
    public ImmutableSet.Builder<V> modify()
    {
        final Builder<V> builder = new Builder<>();
        // Ordering goes before the comparator, since ordering(INSERTION) would clear it. Values
        // are added last, so they are copied only once.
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
        return values.size();
    }

    /**
     * A new set of the values, kept in the order asked for.
     */
    static <V> Set<V> copy(final Iterable<V> values, final Ordering ordering,
            final Comparator<? super V> comparator)
    {
        // SORTED uses a TreeSet with the comparator, or natural ordering when it is null, so
        // values must then be Comparable. Any other ordering keeps iteration order. A TreeSet
        // keeps the first of equal values, so adding "A" then "a" case-insensitively leaves "A".
        final Set<V> copy = (ordering == Ordering.SORTED) ? new TreeSet<>(comparator) : new LinkedHashSet<>();
        for (final V value : values)
        {
            copy.add(value);
        }
        return copy;
    }

    private final Comparator<? super V> comparator;
    private final Ordering ordering;
    private final Set<V> values;

    static final ImmutableSetImpl<Object> EMPTY = new ImmutableSetImpl<>(new LinkedHashSet<>(), Ordering.INSERTION,
            null);
}
