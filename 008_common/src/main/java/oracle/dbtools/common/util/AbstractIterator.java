package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base for iterators that compute their items one at a time: a subclass implements
 * {@link #advance()}, which returns the next item or null once there are no more.
 *
 * @param <T> the type of the items
 */
public abstract class AbstractIterator<T> implements Iterator<T>
{
    /**
     * Creates the iterator.
     */
    protected AbstractIterator()
    {
    }

    @Override
    public boolean hasNext()
    {
        // advance() runs at most once per item, however often hasNext() is called, and never again
        // once it has returned null.
        if (!fetched)
        {
            next = finished ? null : advance();
            fetched = true;
            // A null item ends the iteration, so advance() cannot yield null as an item.
            if (next == null)
            {
                finished = true;
            }
        }
        return next != null;
    }

    @Override
    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        // Clearing the flag makes the next hasNext() fetch a fresh item, and clearing next drops
        // the reference to the item handed out.
        fetched = false;
        final T item = next;
        next = null;
        return item;
    }

    /**
     * Computes the next item.
     *
     * @return the next item, or null when there are no more
     */
    protected abstract T advance();

    private boolean fetched;
    private boolean finished;
    private T next;
}
