/*
 * Adapts a plugin-API Instantiator to the injector's InstantiatorBase. It describes the parameter
 * types and annotations of the constructor that Constructors picks for the instantiator's type, so
 * the injector can supply arguments, and then hands creation to the plugin instantiator.
 */
package oracle.dbtools.common.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import oracle.dbtools.common.reflect.Constructors;
import oracle.dbtools.injector.InstantiatorBase;
import oracle.dbtools.plugin.api.di.Instantiator;

/**
 * An instantiator backed by a specialized instantiator definition.
 */
class TypeInstantiator extends InstantiatorBase<Object>
{
    /**
     * Unwraps InvocationTargetException: a RuntimeException, InstantiationException or
     * IllegalAccessException cause is rethrown unchanged. Any other cause, including an Error or
     * another checked exception, becomes a new InstantiationException whose cause is the
     * InvocationTargetException itself.
     */
    public Object newInstance(Object... parameters) throws InstantiationException, IllegalAccessException, SecurityException
    {
        try {
            return instantiator.newInstance(parameters);
        }
        catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            else if (cause instanceof InstantiationException) {
                throw (InstantiationException)cause;
            }
            else if (cause instanceof IllegalAccessException) {
                throw (IllegalAccessException)cause;
            }
            else {
                InstantiationException e2 = new InstantiationException();
                e2.initCause(e);
                throw e2;
            }
        }
    }

    TypeInstantiator(Instantiator<Object> instantiator)
    {
        super(instantiator.type(), genericParameterTypes(instantiator.type()), parameterAnnotations(instantiator.type()));
        this.instantiator = instantiator;
    }

    private static Type[] genericParameterTypes(Class<?> type)
    {
        return CONSTRUCTORS.getGenericParameterTypes(CONSTRUCTORS.constructor(type));
    }

    private static Annotation[][] parameterAnnotations(Class<?> type)
    {
        return CONSTRUCTORS.getParameterAnnotations(CONSTRUCTORS.constructor(type));
    }

    private final Instantiator<?> instantiator;

    private static final Constructors CONSTRUCTORS = new Constructors();
}
