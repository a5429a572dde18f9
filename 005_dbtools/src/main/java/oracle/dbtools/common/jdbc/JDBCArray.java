package oracle.dbtools.common.jdbc;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * The elements of a database collection returned by a call, converted to one Java type.
 *
 * @param <T> the element type
 */
public class JDBCArray<T> implements Iterable<T>
{
    /**
     * Reads a collection.
     *
     * @param array the collection, may be null for a null collection
     * @param elementType the element type
     * @throws SQLException if the collection cannot be read
     */
    public JDBCArray(final Array array, final Class<T> elementType) throws SQLException
    {
        final List<T> values = new ArrayList<>();
        // A null collection gives no elements, the same as an empty collection.
        if (array != null)
        {
            final Object elements = array.getArray();
            // On this path, null elements stay null and skip conversion.
            if (elements instanceof Object[])
            {
                for (final Object element : (Object[]) elements)
                {
                    values.add(element == null ? null : PrimitiveTypes.valueOf(element, elementType));
                }
            }
            else if (elements != null)
            {
                // Arrays of primitives are read by reflection, which boxes each element. For
                // example, int[]{1, 2} gives two elements, each converted to T.
                final int length = java.lang.reflect.Array.getLength(elements);
                for (int i = 0; i < length; i++)
                {
                    values.add(PrimitiveTypes.valueOf(java.lang.reflect.Array.get(elements, i), elementType));
                }
            }
        }
        // Unmodifiable, so neither values() nor the iterator can change the contents.
        this.values = Collections.unmodifiableList(values);
    }

    /**
     * The element at a position.
     *
     * @param index the position, from 0
     * @return the element
     */
    public T get(final int index)
    {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
        return values.get(index);
    }

    @Override
    public Iterator<T> iterator()
    {
        return values.iterator();
    }

    /**
     * The number of elements.
     *
     * @return the number
     */
    public int size()
    {
        return values.size();
    }

    /**
     * The elements.
     *
     * @return the elements, unmodifiable
     */
    public List<T> values()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return values.toString();
    }

    private final List<T> values;
}
