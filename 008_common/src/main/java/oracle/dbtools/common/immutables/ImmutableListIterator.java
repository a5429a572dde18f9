package oracle.dbtools.common.immutables;

import java.util.ListIterator;

/**
 * A {@link ListIterator} over an immutable list: its changing methods throw
 * {@link UnsupportedOperationException}.
 *
 * @param <V>
 *            the class of values iterated
 */
public interface ImmutableListIterator<V> extends ListIterator<V>
{
    /**
     * These are redeclared deprecated so that callers get a compile-time warning not to call them.
     */
    @Override
    @Deprecated
    void add(V value) throws UnsupportedOperationException;

    @Override
    @Deprecated
    void remove() throws UnsupportedOperationException;

    @Override
    @Deprecated
    void set(V value) throws UnsupportedOperationException;
}
