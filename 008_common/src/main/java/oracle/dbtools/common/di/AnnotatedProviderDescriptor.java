/*
 * Wraps a default provider descriptor and, when the class's Provides annotation names types,
 * replaces the provided set with those named types. The set is fixed when the descriptor is made.
 */
package oracle.dbtools.common.di;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.injector.ProviderDescriptor;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Narrows what a provider class provides to the types named by its {@link Provides} annotation,
 * when it names any; otherwise it provides what the default descriptor says.
 */
class AnnotatedProviderDescriptor implements ProviderDescriptor
{
    AnnotatedProviderDescriptor(ProviderDescriptor defaultDescriptor, Set<Class<?>> ignoredServiceTypes, Class<?> type)
    {
        this.type = type;
        Provides annotation = type.getAnnotation(Provides.class);
        // An absent annotation or an empty list falls back to the default descriptor's set.
        if (annotation == null || annotation.value().length == 0) {
            this.provides = defaultDescriptor.provides();
        }
        else {
            Set<Class<?>> named = new LinkedHashSet<>();
            for (Class<?> provided : annotation.value()) {
                // A named type is kept only when the class can be assigned to it and it is not
                // ignored, so naming an interface the class does not implement drops it and can
                // leave the set empty.
                if (provided.isAssignableFrom(type) && !ignoredServiceTypes.contains(provided)) {
                    named.add(provided);
                }
            }
            this.provides = Collections.unmodifiableSet(named);
        }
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
