package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Helpers for working with {@link Iterator}s, the counterpart of {@link Iterables}.
 */
public final class Iterators
{
    private Iterators()
    {
    }

    /**
     * Turns any item into its string form; null stays null.
     */
    public static final Transform<Object, String> AS_STRING = new Transform<Object, String>()
    {
        @Override
        public String apply(final Object value)
        {
            // Null stays null instead of becoming "null".
            return value == null ? null : value.toString();
        }
    };

    /**
     * Adds every remaining item to a collection.
     *
     * @param collection the collection
     * @param items the items, may be null
     * @param <T> the type of the items
     */
    public static <T> void add(final Collection<T> collection, final Iterator<? extends T> items)
    {
        add(collection, items, false);
    }

    /**
     * Adds every remaining item to a collection.
     *
     * @param collection the collection
     * @param items the items, may be null
     * @param ignoreNulls whether null items are left out
     * @param <T> the type of the items
     */
    public static <T> void add(final Collection<T> collection, final Iterator<? extends T> items,
            final boolean ignoreNulls)
    {
        if (items == null)
        {
            return;
        }
        while (items.hasNext())
        {
            final T item = items.next();
            // Nulls are kept unless ignoreNulls is set.
            if (item != null || !ignoreNulls)
            {
                collection.add(item);
            }
        }
    }

    /**
     * Compares two sequences item by item in their natural order; a shorter sequence that is a
     * prefix of the other comes first, and null comes before any item.
     *
     * @param i1 the first sequence
     * @param i2 the second sequence
     * @param <T> the type of the items, which must be {@link Comparable}
     * @return negative, zero or positive as for {@link Comparable#compareTo(Object)}
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> int compare(final Iterator<? extends T> i1, final Iterator<? extends T> i2)
    {
        // The raw casts defer typing to compareTo, so items that are not mutually Comparable throw
        // ClassCastException there.
        return compare((Iterator) i1, (Iterator) i2, (Comparator) NATURAL);
    }

    /**
     * Compares two sequences item by item with a comparator; a shorter sequence that is a prefix
     * of the other comes first.
     *
     * @param i1 the first sequence
     * @param i2 the second sequence
     * @param comparator compares two items
     * @param <T> the type of the items
     * @return negative, zero or positive as for {@link Comparator#compare(Object, Object)}
     */
    public static <T> int compare(final Iterator<T> i1, final Iterator<T> i2, final Comparator<T> comparator)
    {
        // Both iterators are consumed while comparing, including the items at the first
        // difference.
        while (i1.hasNext() && i2.hasNext())
        {
            final int result = comparator.compare(i1.next(), i2.next());
            if (result != 0)
            {
                return result;
            }
        }
        // The longer sequence sorts after. For example, [1,2] against [1,2,3] gives -1.
        if (i1.hasNext())
        {
            return 1;
        }
        return i2.hasNext() ? -1 : 0;
    }

    /**
     * An iterator with no items.
     *
     * @param <T> the type of the items
     * @return the iterator
     */
    public static <T> Iterator<T> empty()
    {
        return Collections.emptyIterator();
    }

    /**
     * The remaining items as an {@link Enumeration}.
     *
     * @param items the items
     * @param <T> the type of the items
     * @return the enumeration
     */
    public static <T> Enumeration<T> enumeration(final Iterator<T> items)
    {
        return new Enumeration<T>()
        {
            @Override
            public boolean hasMoreElements()
            {
                return items.hasNext();
            }

            @Override
            public T nextElement()
            {
                return items.next();
            }
        };
    }

    /**
     * Whether two sequences have equal items in the same order.
     *
     * @param i1 the first sequence
     * @param i2 the second sequence
     * @param <T> the type of the items
     * @return true when they are equal
     */
    public static <T> boolean equals(final Iterator<? extends T> i1, final Iterator<? extends T> i2)
    {
        while (i1.hasNext() && i2.hasNext())
        {
            if (!Objects.equals(i1.next(), i2.next()))
            {
                return false;
            }
        }
        // Equal only when both run out together.
        return !i1.hasNext() && !i2.hasNext();
    }

    /**
     * An {@link Enumeration} as an iterator.
     *
     * @param items the items, may be null
     * @param <T> the type of the items
     * @return the iterator
     */
    public static <T> Iterator<T> iterator(final Enumeration<? extends T> items)
    {
        if (items == null)
        {
            // Null gives an empty iterator.
            return empty();
        }
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                return items.hasMoreElements();
            }

            @Override
            public T next()
            {
                return items.nextElement();
            }
        };
    }

    /**
     * An iterator over the given items.
     *
     * @param items the items, may be null
     * @param <T> the type of the items
     * @return the iterator
     */
    @SafeVarargs
    public static <T> Iterator<T> iterator(final T... items)
    {
        if (items == null)
        {
            return empty();
        }
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                // Reads the caller's array directly, so changes made while iterating are seen.
                return index < items.length;
            }

            @Override
            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                return items[index++];
            }

            private int index;
        };
    }

    /**
     * The remaining items as text, separated by the given separator.
     *
     * @param items the items
     * @param separator the separator
     * @return the text
     */
    public static String join(final Iterator<?> items, final String separator)
    {
        final StringBuilder b = new StringBuilder();
        boolean first = true;
        while (items.hasNext())
        {
            if (!first)
            {
                // The separator goes before every item but the first; null items append "null".
                // For example, [a,b,c] with ", " gives "a, b, c".
                b.append(separator);
            }
            b.append(items.next());
            first = false;
        }
        return b.toString();
    }

    /**
     * The next item, or null when there is none.
     *
     * @param items the items
     * @param <T> the type of the items
     * @return the next item or null
     */
    public static <T> T nextOrNull(final Iterator<? extends T> items)
    {
        // A null result cannot tell a null item from no item.
        return items != null && items.hasNext() ? items.next() : null;
    }

    /**
     * The remaining items for which a condition holds, computed as they are read.
     *
     * @param items the items
     * @param condition the condition; a null answer counts as false
     * @param <T> the type of the items
     * @return the selected items
     */
    @SuppressWarnings("unchecked")
    public static <T> Iterator<T> select(final Iterator<? extends T> items, final Selector<? extends T> condition)
    {
        // The cast only widens what test is declared to accept; it is applied only to items from
        // items.
        final Selector<T> test = (Selector<T>) condition;
        return new AbstractIterator<T>()
        {
            @Override
            protected T advance()
            {
                while (items.hasNext())
                {
                    final T item = items.next();
                    // Boolean.TRUE.equals makes a null answer count as false.
                    if (Boolean.TRUE.equals(test.apply(item)))
                    {
                        return item;
                    }
                }
                return null;
            }
        };
    }

    /**
     * The items of several iterators, one after the other.
     *
     * @param iterators the iterators
     * @param <T> the type of the items
     * @return the joined iterator
     */
    public static <T> Iterator<T> sequence(final Iterator<? extends Iterator<? extends T>> iterators)
    {
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                // Skips empty or exhausted inner iterators, so they do not end the sequence.
                // Calling this again without next moves nothing.
                while (current == null || !current.hasNext())
                {
                    if (!iterators.hasNext())
                    {
                        return false;
                    }
                    current = iterators.next();
                }
                return true;
            }

            @Override
            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                return current.next();
            }

            private Iterator<? extends T> current;
        };
    }

    /**
     * The remaining items, each transformed as it is read.
     *
     * @param items the items
     * @param transform the transform
     * @param <X> the type of the items
     * @param <Y> the type of the transformed items
     * @return the transformed items
     */
    public static <X, Y> Iterator<Y> transform(final Iterator<? extends X> items,
            final Transform<? super X, ? extends Y> transform)
    {
        return new Iterator<Y>()
        {
            @Override
            public boolean hasNext()
            {
                return items.hasNext();
            }

            @Override
            public Y next()
            {
                return transform.apply(items.next());
            }

            @Override
            public void remove()
            {
                // Removal goes to the source iterator.
                items.remove();
            }
        };
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final Comparator<Object> NATURAL = (a, b) ->
    {
        // Also covers both null; null sorts before any item.
        if (a == b)
        {
            return 0;
        }
        if (a == null)
        {
            return -1;
        }
        if (b == null)
        {
            return 1;
        }
        return ((Comparable) a).compareTo(b);
    };
}
