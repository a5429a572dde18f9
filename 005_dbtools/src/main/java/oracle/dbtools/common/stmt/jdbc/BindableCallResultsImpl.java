/*
 * Holds the result of one call execution: its outbound values, keyed by name, and the row counts.
 * Map reads and the ordering delegate to the immutable map passed in. Every mutating Map method
 * throws, so the results cannot change after they are built. get(key, type) adds conversion to the
 * requested class.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * The results of a call: its outbound values by name, over an immutable map, with the row counts.
 */
class BindableCallResultsImpl extends AbstractMap<String, Object> implements BindableCallResults
{
    BindableCallResultsImpl(final BindableCall call, final int[] rowsAffected,
            final ImmutableMap<String, Object> values)
    {
        this.call = call;
        // The array is copied on the way in, and rowsAffected() copies it again on the way out, so
        // neither the caller nor a reader can change the stored counts.
        this.rowsAffected = rowsAffected.clone();
        this.values = values;
    }

    @Override
    public BindableCall call()
    {
        return call;
    }

    @Override
    @Deprecated
    public void clear()
    {
        // Like put, putAll and remove, this throws, because the values are a read-only snapshot.
        throw new UnsupportedOperationException();
    }

    @Override
    public Comparator<? super String> comparator()
    {
        return values.comparator();
    }

    @Override
    public boolean containsKey(final Object key)
    {
        return values.containsKey(key);
    }

    @Override
    public ImmutableSet<Map.Entry<String, Object>> entrySet()
    {
        return values.entrySet();
    }

    @Override
    public Object get(final Object key)
    {
        return values.get(key);
    }

    /**
     * The value converted to a type: numbers to the wanted kind of number, text to numbers,
     * booleans or timestamps, anything to text.
     */
    @Override
    public <V> V get(final Object key, final Class<V> type)
    {
        final Object value = values.get(key);
        // A missing key and a value already of the wanted type are returned without conversion.
        if (value == null || type.isInstance(value))
        {
            return type.cast(value);
        }
        if (type == String.class)
        {
            // Any value can be read as text through toString, without calling PrimitiveTypes.
            return type.cast(value.toString());
        }
        // All other conversions are done by PrimitiveTypes, which decides what happens when a
        // value does not fit the type.
        return PrimitiveTypes.valueOf(value, type);
    }

    @Override
    public ImmutableSet<String> keySet()
    {
        return values.keySet();
    }

    @Override
    public ImmutableMap.Builder<String, Object> modify()
    {
        // Returns the immutable map's builder for changing the values. These results do not change
        // through it.
        return values.modify();
    }

    @Override
    public Ordering ordering()
    {
        return values.ordering();
    }

    @Override
    @Deprecated
    public Object put(final String key, final Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public void putAll(final Map<? extends String, ? extends Object> source)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public Object remove(final Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] rowsAffected()
    {
        return rowsAffected.clone();
    }

    @Override
    public int size()
    {
        return values.size();
    }

    @Override
    public ImmutableCollection<Object> values()
    {
        return values.values();
    }

    private final BindableCall call;
    private final int[] rowsAffected;
    private final ImmutableMap<String, Object> values;
}
