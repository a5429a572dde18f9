package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Helpers for {@link java.util.Collection}s that {@link java.util.Collections} lacks.
 */
public final class Collections
{
    private Collections()
    {
    }

    /**
     * Iterates the list from its last item to its first, without copying it; {@code remove()}
     * removes from the list.
     */
    public static <T> Iterator<T> reverseIterator(final List<T> items)
    {
        // The iterator starts after the last item, so the first next() returns the last item. An
        // empty list yields nothing.
        final ListIterator<T> iter = items.listIterator(items.size());
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                return iter.hasPrevious();
            }

            @Override
            public T next()
            {
                return iter.previous();
            }

            @Override
            public void remove()
            {
                // Removes the item last returned by next(), as a forward iterator would.
                iter.remove();
            }
        };
    }
}
