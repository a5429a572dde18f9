package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Qualifier;

import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InstanceDescriptor;

/**
 * Describes a static field of a provider class as a source of a ready-made instance. The field is a
 * source if it carries a qualifier (such as {@code @Named}); it provides its declared type. The
 * value is read without creating an instance of the class, so the class may be abstract or an
 * interface.
 */
public class DefaultInstanceDescriptor implements InstanceDescriptor
{
    public DefaultInstanceDescriptor(Set<Class<?>> ignoredServiceTypes, Field field)
    {
        this.ignoredServiceTypes = ignoredServiceTypes;
        this.field = field;
    }

    @Override
    public InjectionConstraint constraint()
    {
        // A new constraint is built on each call. It is null for a field without a qualifier.
        return isInjectable(field);
    }

    /**
     * The value of the field, or {@code null} if the field is not static, not a source, or holds
     * {@code null}.
     */
    @Override
    public Object instance()
    {
        // The read is tried once. The flag keeps a null value or a failed read from being tried
        // again.
        if (!read) {
            // field.get(null) only works for static fields, so instance fields are never read.
            if (Modifier.isStatic(field.getModifiers()) && isInjectable(field) != null) {
                try {
                    // Lets private fields be read. Any failure here or in get() leaves the
                    // instance null, so the factory drops the field.
                    field.setAccessible(true);
                    instance = field.get(null);
                }
                catch (IllegalAccessException | RuntimeException e) {
                    instance = null;
                }
            }
            read = true;
        }
        return instance;
    }

    @Override
    public Set<Class<?>> provides()
    {
        Set<Class<?>> provides = new LinkedHashSet<>(inferProviders(field, instance()));
        // Works on a copy, since inferProviders may return an immutable set.
        provides.removeAll(ignoredServiceTypes);
        return Collections.unmodifiableSet(provides);
    }

    @Override
    public String toString()
    {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }

    /**
     * The constraint the field's instance is bound with, or {@code null} if the field is not a
     * source of an instance. This implementation accepts fields with at least one qualifier.
     */
    protected InjectionConstraint isInjectable(Field field)
    {
        // Stays null until a qualifier is seen, so a field without one gives null, not
        // NO_CONSTRAINTS.
        InjectionConstraint.Builder constraint = null;
        for (Annotation annotation : field.getAnnotations()) {
            if (annotation.annotationType().isAnnotationPresent(Qualifier.class)) {
                if (constraint == null) {
                    constraint = InjectionConstraint.NO_CONSTRAINTS.modify();
                }
                constraint.constraint(annotation);
            }
        }
        return constraint == null ? null : constraint.build();
    }

    /**
     * The service types the instance provides: the declared type of the field.
     */
    protected Set<Class<?>> inferProviders(Field field, Object instance)
    {
        if (instance == null) {
            return Collections.emptySet();
        }
        // This is the declared type, not the runtime class. For example, a static List field
        // holding an ArrayList provides List only.
        return Collections.<Class<?>>singleton(field.getType());
    }

    private final Field field;

    private final Set<Class<?>> ignoredServiceTypes;

    private Object instance;

    /**
     * Set after the first attempt to read the field, whatever its outcome.
     */
    private boolean read;
}
