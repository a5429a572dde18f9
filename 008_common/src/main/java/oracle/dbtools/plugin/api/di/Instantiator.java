package oracle.dbtools.plugin.api.di;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates instances of a type without reflection, for example code generated for its injectable
 * constructor. The arguments are those of the type's injectable constructor, in order.
 */
public interface Instantiator<T>
{
    /**
     * The type this creates.
     */
    Class<T> type();

    /**
     * Creates an instance from the constructor arguments.
     *
     * @throws InvocationTargetException wrapping any exception the constructor raised
     */
    T newInstance(Object... parameters) throws InvocationTargetException;
}
