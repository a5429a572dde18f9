package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * {@link MutableConfigurations} that are bound to the services of a running application.
 */
public interface ConfigurationsProvider extends MutableConfigurations
{
    /**
     * Binds to the services of the application.
     *
     * @param scope the services
     */
    void setup(InstanceLocator scope);

    /**
     * Releases what {@link #setup(InstanceLocator)} bound.
     */
    void teardown();
}
