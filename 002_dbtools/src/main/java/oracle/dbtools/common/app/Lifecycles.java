package oracle.dbtools.common.app;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Joins the services that have a plugin {@link Lifecycle} (the database pools, the pool manager
 * and its destroyer, ...) to the life cycle of the application: they are started in priority order
 * when the application starts, and shut down in the reverse order when it stops.
 */
@Provides(ApplicationLifeCycle.class)
public class Lifecycles implements ApplicationLifeCycle
{
    @Inject
    Lifecycles(Iterable<Lifecycle> services)
    {
        // The iteration order of the injected services becomes the startup order.
        services.forEach(this.services::add);
    }

    @Override
    public void startup(ApplicationContext application)
    {
        for (Lifecycle service : services)
        {
            // An exception here ends the loop, and later services are not started.
            service.startup();
        }
    }

    @Override
    public void shutdown(ApplicationContext application)
    {
        // Reverse order: a service stops before the services started ahead of it.
        for (int i = services.size() - 1; i >= 0; i--)
        {
            services.get(i).shutdown();
        }
    }

    private final List<Lifecycle> services = new ArrayList<>();
}
