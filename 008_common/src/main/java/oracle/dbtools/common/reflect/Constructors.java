package oracle.dbtools.common.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

import javax.inject.Inject;

/**
 * Finds the constructor to inject for a class: the one marked {@link Inject}, whatever its
 * visibility, else the one without parameters. Also reads constructor parameters so that types and
 * annotations line up with the parameters, synthetic ones included.
 */
public class Constructors
{
    /**
     * The injectable constructor of a type, made accessible.
     *
     * @throws IllegalArgumentException if more than one constructor is marked {@link Inject}, or
     *                                  none is and there is no constructor without parameters
     */
    @SuppressWarnings("unchecked")
    public <T> Constructor<T> constructor(Class<T> type)
    {
        Constructor<?> chosen = null;
        Constructor<?> noArguments = null;
        // Declared constructors include private ones, so a private @Inject constructor qualifies.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                if (chosen != null) {
                    throw new IllegalArgumentException(type.getName() + " has more than one constructor marked @Inject");
                }
                chosen = constructor;
            }
            else if (constructor.getParameterCount() == 0) {
                noArguments = constructor;
            }
        }
        // An @Inject constructor always wins over one without parameters, whatever order the
        // constructors come in.
        if (chosen == null) {
            chosen = noArguments;
        }
        if (chosen == null) {
            throw new IllegalArgumentException(type.getName() + " has no constructor marked @Inject and no constructor without parameters");
        }
        // setAccessible may refuse with a RuntimeException. The constructor is then returned as it
        // is.
        try {
            chosen.setAccessible(true);
        }
        catch (RuntimeException e) {
            // Not accessible from here: a public constructor can still be used.
        }
        return (Constructor<T>)chosen;
    }

    /**
     * The generic types of the parameters, one for each parameter. Where the generic signature
     * leaves out synthetic parameters (such as the outer instance of an inner class), the plain
     * parameter types are used.
     */
    public Type[] getGenericParameterTypes(Constructor<?> constructor)
    {
        Type[] types = constructor.getGenericParameterTypes();
        // For an inner class, Inner(String) has two parameters, the outer instance and the String.
        // The generic signature may list only the String. The erased types keep one entry for each
        // parameter.
        if (types.length != constructor.getParameterCount()) {
            return constructor.getParameterTypes();
        }
        return types;
    }

    /**
     * The annotations of the parameters, one array for each parameter. Where the class file has
     * none for leading synthetic parameters, they get empty arrays.
     */
    public Annotation[][] getParameterAnnotations(Constructor<?> constructor)
    {
        Annotation[][] annotations = constructor.getParameterAnnotations();
        int count = constructor.getParameterCount();
        if (annotations.length == count) {
            return annotations;
        }
        Annotation[][] aligned = new Annotation[count][];
        // With count 2 and one annotation array, missing is 1. aligned[0] is empty and aligned[1]
        // is annotations[0]. The missing arrays are taken to be the leading ones.
        int missing = count - annotations.length;
        for (int i = 0; i < count; i++) {
            aligned[i] = i < missing ? new Annotation[0] : annotations[i - missing];
        }
        return aligned;
    }
}
