package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;

/**
 * Looks up the instances a scope provides for a service type.
 */
public interface InstanceLocator
{
    /**
     * Selects the providers of a type that match the given qualifiers (none means unqualified).
     * Providers whose own dependencies are not available are left out.
     */
    <T> InstanceProvider<T> select(Class<T> type, Annotation... qualifiers);
}
