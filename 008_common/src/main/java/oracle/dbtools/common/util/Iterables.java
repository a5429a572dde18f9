/*
 * Static helpers over Iterable values: copying them into lists, sets and arrays, comparing,
 * hashing, searching, joining, and building views that are reversed, filtered, mapped or skip the
 * first element. Most single-pass work is handed to Iterators by calling iterator() once on the
 * source. asList, asSet, sort, merge and iterable(Iterator) copy the elements into a new
 * collection at call time. select, transform, reverse and the iterator of subsequent instead
 * return private wrappers that call iterator() on the source each time, so later changes to the
 * source show through. Several wrappers implement HasSize, which lets size() answer without
 * walking every element.
 */
package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A wrapper class to simplify working with <code>{@link Iterable}</code> type classes.
 */
public class Iterables
{
	/**
	 * hidden default constructor
	 */
	private Iterables()
	{
		super();
	}

	public static <T> void add(Collection<T> collection, Iterable<? extends T> items)
	{
		// Null elements are copied along with the rest, because ignoreNulls is false.
		add(collection, items, false);
	}

	public static <T> void add(Collection<T> collection, Iterable<? extends T> items, boolean ignoreNulls)
	{
		// A null items is passed on as a null iterator rather than failing here.
		Iterators.add(collection, (items == null) ? null : items.iterator(), ignoreNulls);
	}

	public static <T> T[] asArray(Iterable<? extends T> items, T[] array)
	{
		// A Collection goes straight to toArray, which fills the given array when it is big enough
		// and otherwise makes a new array of the same runtime type. Any other iterable is copied
		// into a list first.
		if (items instanceof Collection<?>)
		{
			Collection<T> collection = (Collection<T>) items;
			return collection.toArray(array);
		}
		else
		{
			List<T> holder = new ArrayList<T>();
			add(holder, items);
			return holder.toArray(array);
		}
	}

	public static <T> List<T> asList(Iterable<? extends T> items)
	{
		List<T> list = new ArrayList<T>();
		add(list, items);
		return list;
	}

	public static <T> Set<T> asSet(Iterable<? extends T> items)
	{
		// LinkedHashSet keeps first-seen order and drops later duplicates, so [b, a, b] gives [b,
		// a].
		Set<T> set = new LinkedHashSet<T>();
		add(set, items);
		return set;
	}

	public static String asString(Iterable<?> items)
	{
		final StringBuilder b = new StringBuilder("[");
		b.append(join(items, ", "));
		b.append("]");
		return b.toString();
	}

	public static <T> Iterable<String> asStrings(Iterable<T> items)
	{
		// The mapping is lazy and runs on every iteration; null elements stay null rather than
		// becoming "null".
		return transform(items, new AsString<T>());
	}

	public static <T> int compare(final Iterable<? extends T> i1, Iterable<? extends T> i2)
	{
		// Neither iterable may be null here, unlike in equals.
		return Iterators.compare(i1.iterator(), i2.iterator());
	}

	public static <T> int compare(final Iterable<T> i1, Iterable<T> i2, final Comparator<T> comparator)
	{
		return Iterators.compare(i1.iterator(), i2.iterator(), comparator);
	}

	public static <T> boolean contains(Iterable<? extends T> items, Iterable<? extends T> values)
	{
		// True when any element of items matches any element of values. values is scanned again
		// for every item, so the cost grows with the product of the two sizes.
		return contains(items, new EqualsAnyOf<T>(values));
	}

	public static <T> boolean contains(Iterable<? extends T> items, Selector<? extends T> condition)
	{
		// A match is recognised only by a non-null result, so a matching null element counts as
		// not found.
		return null != selectFirst(items, condition);
	}

	public static <T> Iterable<T> empty()
	{
		// Calls the varargs overload with no arguments, giving an ArrayIterable over an empty
		// array.
		return iterable();
	}

	public static <T> boolean equals(final Iterable<? extends T> i1, final Iterable<? extends T> i2)
	{
		// Two nulls are equal; exactly one null is not.
		if (null == i1) { return (null == i2); }
		else if (null == i2) { return false; }
		return Iterators.equals(i1.iterator(), i2.iterator());
	}

	public static final <T> T first(Iterable<T> items)
	{
		if (items == null) { return null; }
		// Also null for an empty source, so an empty iterable and one that starts with null give
		// the same result.
		return Iterators.nextOrNull(items.iterator());
	}

	public static final int hashCode(Iterable<?> items)
	{
		if (items == null) { return 0; }
		int result = 1;
		for (final Object element : items)
		{
			// Same formula as List.hashCode: a single element with hash 5 gives 31 * 1 + 5 = 36.
			result = 31 * result + ((element == null) ? 0 : element.hashCode());
		}
		return result;
	}

	public static final <T> Iterable<T> iterable(Enumeration<? extends T> items)
	{
		Iterator<? extends T> iter = Iterators.iterator(items);
		return iterable(iter);
	}

	public static final <T> Iterable<T> iterable(Iterator<? extends T> items)
	{
		// The iterator is drained right away, so the result can be iterated many times even though
		// the source iterator can be used only once.
		List<T> values = new ArrayList<T>();
		Iterators.add(values, items);
		return values;
	}

	public static final <T> Iterable<T> iterable(T... items)
	{
		// The array is wrapped without being copied, so later writes to the array show through.
		return new ArrayIterable<T>(items);
	}

	public static String join(Iterable<?> items, final String separator)
	{
		// items must not be null.
		return Iterators.join(items.iterator(), separator);
	}

	public static <T> Iterable<T> merge(Iterable<? extends T> existingItems, Iterable<? extends T> items)
	{
		// Example: existing [a, b] and items [b, c, c]. The loop below removes b, leaving [c, c],
		// and the set collapses that to give [a, b, c]. existingItems is iterated twice, so it
		// must be re-iterable and not null.
		Collection<T> newItems = new ArrayList<T>();
		add(newItems, items);

		Collection<T> mergedItems = new LinkedHashSet<T>();
		add(mergedItems, existingItems);

		for (T existing : existingItems)
		{
			for (Iterator<T> n = newItems.iterator(); n.hasNext();)
			{
				T newItem = n.next();
				// The identity test comes first, and equals is called on the existing element.
				boolean matched = (existing == newItem) || existing.equals(newItem);
				if (matched)
				{
					n.remove();
				}
			}
		}

		mergedItems.addAll(newItems);

		return mergedItems;
	}

	public static final <T> Iterable<T> reverse(Deque<T> items)
	{
		return new ReverseDequeIterable<T>(items);
	}

	public static final <T> Iterable<T> reverse(LinkedList<T> items)
	{
		// LinkedList is both a List and a Deque, so this overload and the cast select the
		// descendingIterator version and avoid an ambiguous call.
		return reverse((Deque<T>) items);
	}

	public static final <T> Iterable<T> reverse(List<T> items)
	{
		return new ReverseListIterable<T>(items);
	}

	public static final <T> Iterable<T> select(Iterable<? extends T> items, final Selector<? extends T> condition)
	{
		// Lazy: each iterator() call filters the source again.
		return new SelectedIterator<T>(items, condition);
	}

	public static final <T> T selectFirst(Iterable<? extends T> items, final Selector<? extends T> condition)
	{
		// Returns the first element of the filtered iterator, or null when nothing matches.
		return Iterators.nextOrNull(Iterators.select(items.iterator(), condition));
	}

	public static int size(Iterable<?> items)
	{
		if (items instanceof Collection<?>) { return ((Collection<?>) items).size(); }
		if (items instanceof HasSize) { return ((HasSize) items).size(); }
		// Fallback when no size is known: every element is walked and counted.
		int count = 0;
		for (@SuppressWarnings("unused")
		final Object element : items)
		{
			count++;
		}
		return count;
	}

	public static final <T> Iterable<T> sort(Iterable<T> items, Comparator<T> sortOrder)
	{
		List<T> tosort = new ArrayList<T>();
		Iterables.add(tosort, items);
		// The sort is stable, and it works on a new list, so the source keeps its order.
		java.util.Collections.sort(tosort, sortOrder);
		return tosort;
	}

	public static final <T> Iterable<T> subsequent(Iterable<T> items)
	{
		Iterator<T> iter = items.iterator();
		// Emptiness is checked once, at call time; the returned view checks again on each
		// iterator() call.
		if (iter.hasNext())
		{
			iter.next();
			return new SubsequentIterable<T>(items);
		}
		return empty();
	}

	public static final <X, Y> Iterable<Y> transform(Iterable<X> items, final Transform<X, Y> transform)
	{
		return new IterableTransform<X, Y>(items, transform);
	}

	/**
	 * Compares equal to any Iterable with the same elements in the same order. Arrays.hashCode
	 * uses the same formula as Iterables.hashCode.
	 */
	private static final class ArrayIterable<T> implements Iterable<T>, HasSize
	{
		private final T[] items;

		private ArrayIterable(T[] items)
		{
			this.items = items;
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof Iterable<?>)
			{
				Iterable<T> other = (Iterable<T>) obj;
				return Iterables.equals(this, other);
			}
			return super.equals(obj);
		}

		public int hashCode()
		{
			return java.util.Arrays.hashCode(items);
		}

		public boolean isEmpty()
		{
			return size() == 0;
		}

		public Iterator<T> iterator()
		{
			return Iterators.iterator(items);
		}

		public int size()
		{
			return items.length;
		}

		public String toString()
		{
			return java.util.Arrays.toString(items);
		}
	}

	private static final class AsString<T> implements Transform<T, String>
	{
		public String apply(T x)
		{
			// A null element maps to null, not to the text "null".
			if (x == null) { return null; }
			return x.toString();
		}
	}

	private static final class EqualsAnyOf<T> implements Selector<T>
	{
		private final Iterable<? extends T> values;

		private EqualsAnyOf(Iterable<? extends T> values)
		{
			this.values = values;
		}

		public Boolean apply(T item)
		{
			// For each tested item, values is scanned until an element matches per Selectors.eq.
			return (null != Iterables.selectFirst(values, Selectors.eq(item)));
		}
	}

	private static final class IterableTransform<X, Y> implements Iterable<Y>, HasSize, Closeable
	{
		private final Iterable<X> items;

		private final Transform<X, Y> transform;

		private IterableTransform(Iterable<X> items, Transform<X, Y> transform)
		{
			this.items = items;
			this.transform = transform;
		}

		public void close() throws IOException
		{
			// Closing is passed on to the source through Closeables.
			Closeables.close(items);
		}

		public boolean isEmpty()
		{
			return size() == 0;
		}

		public Iterator<Y> iterator()
		{
			return Iterators.transform(items.iterator(), transform);
		}

		public int size()
		{
			// The transform maps one to one, so the size is the size of the source.
			return Iterables.size(items);
		}

		public String toString()
		{
			return "[" + items + "," + transform + "]";
		}
	}

	private static final class ReverseDequeIterable<T> implements Iterable<T>, HasSize, Closeable
	{
		private final Deque<T> items;

		private ReverseDequeIterable(Deque<T> items)
		{
			this.items = items;
		}

		public void close() throws IOException
		{
			Closeables.close(items);
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof Iterable<?>)
			{
				Iterable<T> other = (Iterable<T>) obj;
				return Iterables.equals(this, other);
			}
			return super.equals(obj);
		}

		public int hashCode()
		{
			return items.hashCode();
		}

		public boolean isEmpty()
		{
			return items.isEmpty();
		}

		public Iterator<T> iterator()
		{
			// A live view over the deque, running from last to first.
			return items.descendingIterator();
		}

		public int size()
		{
			return items.size();
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			// Prints in reversed order, so deque [1, 2, 3] shows as "[3, 2, 1]".
			builder.append(Iterables.join(this, ", "));
			builder.append("]");
			return builder.toString();
		}
	}

	private static final class ReverseListIterable<T> implements Iterable<T>, HasSize, Closeable
	{
		private final List<T> items;

		ReverseListIterable(List<T> items)
		{
			this.items = items;
		}

		public void close() throws IOException
		{
			Closeables.close(items);
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof Iterable<?>)
			{
				Iterable<T> other = (Iterable<T>) obj;
				return Iterables.equals(this, other);
			}
			return super.equals(obj);
		}

		public int hashCode()
		{
			return items.hashCode();
		}

		public boolean isEmpty()
		{
			return items.isEmpty();
		}

		public Iterator<T> iterator()
		{
			// The order is reversed by the same-package Collections helper, not by
			// java.util.Collections.
			return Collections.reverseIterator(items);
		}

		public int size()
		{
			return items.size();
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append(Iterables.join(this, ", "));
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * This class has no HasSize, so size() walks the filtered elements and applies the condition
	 * to each one.
	 */
	private static final class SelectedIterator<T> implements Iterable<T>
	{
		private final Selector<? extends T> condition;

		private final Iterable<? extends T> items;

		private SelectedIterator(Iterable<? extends T> items, Selector<? extends T> condition)
		{
			this.items = items;
			this.condition = condition;
		}

		public Iterator<T> iterator()
		{
			return Iterators.select(items.iterator(), condition);
		}

		public String toString()
		{
			return "[" + items + "," + condition + "]";
		}
	}

	private static final class SubsequentIterable<T> implements Iterable<T>, HasSize
	{
		private final Iterable<T> items;

		private SubsequentIterable(Iterable<T> items)
		{
			this.items = items;
		}

		public boolean isEmpty()
		{
			return size() == 0;
		}

		public Iterator<T> iterator()
		{
			// Every iterator() call starts a fresh source iterator and skips its first element.
			Iterator<T> iter = items.iterator();
			if (iter.hasNext())
			{
				iter.next();
				return iter;
			}
			return Iterators.empty();
		}

		public int size()
		{
			// A source of 4 elements gives 3; an empty source gives -1, which is clamped to 0.
			int size = Iterables.size(items) - 1;
			if (size < 0)
			{
				size = 0;
			}
			return size;
		}

		public String toString()
		{
			// Uses this view, so the skipped first element is left out of the text.
			return Iterables.asString(this);
		}
	}
}
