/*
 * Stores the created type and the constructor parameter types and annotations that an Instantiator
 * exposes, leaving only newInstance to subclasses.
 */
package oracle.dbtools.injector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Holds the type and constructor parameters of an {@link Instantiator}.
 */
public abstract class InstantiatorBase<T> implements Instantiator<T>
{
    protected InstantiatorBase(Class<T> type, Type[] genericParameterTypes, Annotation[][] parameterAnnotations)
    {
        this.type = type;
        // Arrays are cloned on the way in and on the way out, so neither the caller nor a reader
        // can change the held array; for the annotations the clone is one level deep and shares
        // the inner arrays.
        this.genericParameterTypes = genericParameterTypes.clone();
        this.parameterAnnotations = parameterAnnotations.clone();
    }

    @Override
    public Type[] genericParameterTypes()
    {
        return genericParameterTypes.clone();
    }

    @Override
    public Annotation[][] parameterAnnotations()
    {
        return parameterAnnotations.clone();
    }

    @Override
    public Class<T> type()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [type=" + type.getName() + "]";
    }

    private final Type[] genericParameterTypes;

    private final Annotation[][] parameterAnnotations;

    private final Class<T> type;
}
