package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * An iterator that turns a sequence of M items into a sequence of N items, where one input item
 * may give any number of outputs. A subclass reads each input in {@link #process(Object)} and
 * hands outputs to {@link #add(Object...)}; {@link #finished()} is called once, after the last
 * input, to flush anything pending.
 *
 * @param <M> the type of the input items
 * @param <N> the type of the output items
 */
public abstract class M2NIterator<M, N> extends AbstractIterator<N> implements Closeable
{
    /**
     * Creates the iterator.
     *
     * @param source the input items
     */
    protected M2NIterator(final Iterator<M> source)
    {
        this.source = source;
    }

    /**
     * Closes the input when it can be closed.
     */
    @Override
    public void close() throws IOException
    {
        // Only an AutoCloseable source is closed. IOException and runtime exceptions pass through;
        // other checked exceptions are wrapped in IOException.
        if (source instanceof AutoCloseable)
        {
            try
            {
                ((AutoCloseable) source).close();
            }
            catch (final IOException | RuntimeException e)
            {
                throw e;
            }
            catch (final Exception e)
            {
                throw new IOException(e);
            }
        }
    }

    @Override
    protected N advance()
    {
        // One input may give no outputs, so inputs keep being read until something is queued.
        while (pending.isEmpty())
        {
            if (source.hasNext())
            {
                process(source.next());
            }
            else if (!done)
            {
                // done is set before finished() so it runs only once, even when it queues nothing.
                done = true;
                finished();
            }
            else
            {
                // Reached only after finished() ran and the queue is drained.
                return null;
            }
        }
        // Outputs come out in the order they were added.
        return pending.removeFirst();
    }

    /**
     * Queues outputs; null items are skipped.
     *
     * @param items the outputs
     */
    @SuppressWarnings("unchecked")
    protected void add(final N... items)
    {
        for (final N item : items)
        {
            // Skipping nulls means a null never comes out of the queue.
            if (item != null)
            {
                pending.addLast(item);
            }
        }
    }

    /**
     * Called once after the last input has been processed. Does nothing unless overridden.
     */
    protected void finished()
    {
    }

    /**
     * Reads one input item, queuing any outputs it gives through {@link #add(Object...)}.
     *
     * @param item the input item
     */
    protected abstract void process(M item);

    private boolean done;
    private final Deque<N> pending = new ArrayDeque<>();
    private final Iterator<M> source;
}
