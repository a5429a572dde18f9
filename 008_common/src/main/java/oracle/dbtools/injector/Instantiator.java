package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Creates instances of one type from constructor arguments the injector resolves. An instance
 * bound as this type in a scope is used instead of reflection for its {@link #type()}.
 */
public interface Instantiator<T>
{
    /**
     * The annotations of each constructor parameter.
     */
    Annotation[][] parameterAnnotations();

    /**
     * The generic type of each constructor parameter.
     */
    Type[] genericParameterTypes();

    /**
     * Creates an instance.
     */
    T newInstance(Object... parameters) throws InstantiationException, IllegalAccessException;

    /**
     * The type created.
     */
    Class<T> type();
}
