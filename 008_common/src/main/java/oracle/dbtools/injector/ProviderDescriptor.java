package oracle.dbtools.injector;

import java.util.Set;

/**
 * Describes the service types a provider class provides.
 */
public interface ProviderDescriptor
{
    /**
     * The service types provided.
     */
    Set<Class<?>> provides();

    /**
     * The provider class.
     */
    Class<?> type();
}
