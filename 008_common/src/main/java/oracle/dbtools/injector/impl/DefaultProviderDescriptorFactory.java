/*
 * Builds the default descriptors. For a provider class it walks the superclass chain, collecting
 * each class and, recursively, its interfaces, then removes the ignored types. For a static field
 * it wraps a DefaultInstanceDescriptor and keeps it only when that descriptor yields an instance.
 */
package oracle.dbtools.injector.impl;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.injector.ProviderDescriptor;
import oracle.dbtools.injector.ProviderDescriptorFactory;

/**
 * The default descriptors: a provider class provides itself, its superclasses (but not
 * {@code Object}) and all its interfaces; a static field is described by
 * {@link DefaultInstanceDescriptor}.
 */
public class DefaultProviderDescriptorFactory implements ProviderDescriptorFactory
{
    @Override
    public ProviderDescriptor descriptor(Set<Class<?>> ignoredServiceTypes, Class<?> type)
    {
        Set<Class<?>> provides = new LinkedHashSet<>();
        // The walk stops at Object or at null, so an interface type contributes only itself and
        // its superinterfaces.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            provides.add(c);
            addInterfaces(provides, c);
        }
        // Removal happens after collection, so the interfaces of an ignored type stay among those
        // provided.
        provides.removeAll(ignoredServiceTypes);
        return new Descriptor(type, provides);
    }

    @Override
    public InstanceDescriptor descriptor(Set<Class<?>> ignoredServiceTypes, Field field)
    {
        InstanceDescriptor descriptor = new DefaultInstanceDescriptor(ignoredServiceTypes, field);
        // A null instance covers a field that is not static, has no qualifier, cannot be read or
        // holds null; all of these give no descriptor.
        return descriptor.instance() == null ? null : descriptor;
    }

    private static void addInterfaces(Set<Class<?>> provides, Class<?> type)
    {
        for (Class<?> implemented : type.getInterfaces()) {
            // Recursing only when add reports a new interface keeps an interface that is reached
            // twice, as in a diamond, from being walked again.
            if (provides.add(implemented)) {
                addInterfaces(provides, implemented);
            }
        }
    }

    /**
     * The service types of one provider class.
     */
    private static final class Descriptor implements ProviderDescriptor
    {
        Descriptor(Class<?> type, Set<Class<?>> provides)
        {
            this.type = type;
            this.provides = Collections.unmodifiableSet(provides);
        }

        @Override
        public Set<Class<?>> provides()
        {
            return provides;
        }

        @Override
        public Class<?> type()
        {
            return type;
        }

        @Override
        public String toString()
        {
            return type.getName() + " provides " + provides;
        }

        private final Set<Class<?>> provides;

        private final Class<?> type;
    }
}
