package oracle.dbtools.injector;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Describes provider classes and the static fields that hold ready-made instances.
 */
public interface ProviderDescriptorFactory
{
    /**
     * Describes a provider class; the ignored service types are never among those it provides.
     */
    ProviderDescriptor descriptor(Set<Class<?>> ignoredServiceTypes, Class<?> type);

    /**
     * Describes a static field of a provider class.
     *
     * @return the descriptor, or {@code null} if the field is not a source of an instance
     */
    InstanceDescriptor descriptor(Set<Class<?>> ignoredServiceTypes, Field field);
}
