package oracle.dbtools.common.util;

import java.util.concurrent.Callable;

import oracle.dbtools.common.UnrecoverableException;

/**
 * Loads a value once, on first use, however many threads ask for it at the same time. A failed
 * load is not remembered: the next {@link #get()} tries again.
 *
 * @param <T>
 *            the class of the value
 */
public class AtomicLoader<T>
{
    public AtomicLoader(final Callable<? extends T> loader)
    {
        this.loader = loader;
    }

    /**
     * The value, loaded on the first call.
     *
     * @throws UnrecoverableException
     *             wrapping the failure of the loader, as its cause
     */
    public T get()
    {
        // The volatile field is read once into a local, so a loaded value is returned without
        // taking the lock.
        T current = value;
        if (current == null)
        {
            synchronized (this)
            {
                // Read again under the lock, because another thread may have loaded the value
                // while this one waited.
                current = value;
                if (current == null)
                {
                    try
                    {
                        current = loader.call();
                    }
                    catch (final Exception e)
                    {
                        throw UnrecoverableException.unrecoverable(e);
                    }
                    // Set only after a successful load, so a failure leaves value null and the
                    // next call tries again. A loader that returns null is called again on every
                    // get().
                    value = current;
                }
            }
        }
        return current;
    }

    @Override
    public String toString()
    {
        return "AtomicLoader [value=" + value + "]";
    }

    private final Callable<? extends T> loader;

    private volatile T value;
}
