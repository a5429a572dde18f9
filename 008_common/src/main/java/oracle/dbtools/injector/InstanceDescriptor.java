package oracle.dbtools.injector;

import java.util.Set;

/**
 * Describes a ready-made instance a provider type exposes, such as the value of a static field.
 */
public interface InstanceDescriptor
{
    /**
     * The qualifiers the instance is bound with.
     */
    InjectionConstraint constraint();

    /**
     * The instance, or {@code null} if there is none.
     */
    Object instance();

    /**
     * The service types the instance provides.
     */
    Set<Class<?>> provides();
}
