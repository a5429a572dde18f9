package oracle.dbtools.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers that turn the checked reflection failures callers cannot handle into
 * unchecked ones.
 */
public final class Reflections
{
    private Reflections()
    {
    }

    /**
     * Loads a class by name, through the thread's context class loader when there is one.
     *
     * @throws IllegalArgumentException
     *             if no such class exists
     */
    public static Class<?> clazz(final String name)
    {
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        try
        {
            return Class.forName(name, true, context == null ? Reflections.class.getClassLoader() : context);
        }
        catch (final ClassNotFoundException e)
        {
            try
            {
                return Class.forName(name);
            }
            catch (final ClassNotFoundException e2)
            {
                throw new IllegalArgumentException("No such class: " + name, e2);
            }
        }
    }

    /**
     * The methods declared by the type itself (not inherited ones).
     */
    public static Iterable<Method> declaredMethods(final Class<?> type)
    {
        return Arrays.asList(type.getDeclaredMethods());
    }

    /**
     * The field of the type or of its nearest superclass declaring it, made accessible.
     */
    public static Field field(final Class<?> type, final String name) throws NoSuchFieldException
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (final NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * The fields declared by the type itself, made accessible where allowed.
     */
    public static Iterable<Field> fields(final Class<?> type)
    {
        final List<Field> fields = new ArrayList<>();
        for (final Field field : type.getDeclaredFields())
        {
            try
            {
                field.setAccessible(true);
            }
            catch (final RuntimeException e)
            {
                // left inaccessible
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * The public method of the type (declared or inherited), or null when it has none with that
     * name and those parameters.
     */
    public static Method method(final Class<?> type, final String name, final Class<?>[] parameterTypes)
    {
        try
        {
            return type.getMethod(name, parameterTypes);
        }
        catch (final NoSuchMethodException e)
        {
            return null;
        }
    }

    /**
     * A new instance made by the type's no-argument constructor.
     *
     * @throws IllegalArgumentException
     *             if the type cannot be instantiated
     */
    public static <T> T newInstance(final Class<T> type)
    {
        try
        {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (final InvocationTargetException e)
        {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e.getCause());
        }
        catch (final ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }
}
