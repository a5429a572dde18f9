/*
 * Adds `First` and `Second` to the injectable services and starts the web application with them.
 * The test then reads the order of their `startup` and `shutdown` calls from the static `EVENTS`
 * and `APPLICATIONS` lists that `Recorded` appends to. It expects `First` (priority 2) to start
 * before `Second` (priority 1), and the two to stop in the reverse order.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * The web application's listener starts the application's life cycles when the container starts
 * it and shuts them down, in reverse order, when the container stops it.
 */
class WebApplicationEntryPointTest
{
    @Test
    void lifeCyclesStartAndStopInOrder() throws Exception
    {
        // The classes are added as `Second`, `First`, opposite to the expected start order, so
        // insertion order cannot explain a passing result.
        ServiceSet services = ServiceSet.load(getClass().getClassLoader()).modify().add(Second.class, First.class).build();
        try (WebApplication app = WebApplication.start(ConfigurationFolder.create().root(),
                                                       Map.of(ApplicationContext.INJECTABLE_SERVICES, services))) {
            assertEquals(List.of("start First", "start Second"), EVENTS);
            // An unmatched path answering 404 shows the started application serves requests.
            assertEquals(404, app.get("no/such/path").statusCode());
        }
        // Closing the application ran both shutdowns, in the reverse of their start order.
        assertEquals(List.of("start First", "start Second", "stop Second", "stop First"), EVENTS);
        // Entries 0 and 3 belong to `First`'s start and stop, so both calls received the same
        // `ApplicationContext`.
        assertSame(APPLICATIONS.get(0), APPLICATIONS.get(3));
    }

    /**
     * Static and never cleared, which holds only because a single test appends to it.
     */
    private static final List<String> EVENTS = new ArrayList<>();

    private static final List<ApplicationContext> APPLICATIONS = new ArrayList<>();

    abstract static class Recorded implements ApplicationLifeCycle
    {
        @Override
        public void startup(ApplicationContext application)
        {
            record("start", application);
        }

        @Override
        public void shutdown(ApplicationContext application)
        {
            record("stop", application);
        }

        private void record(String event, ApplicationContext application)
        {
            // `getClass()` is the concrete subclass, so entries read like `start First`.
            EVENTS.add(event + " " + getClass().getSimpleName());
            APPLICATIONS.add(application);
        }
    }

    @Provides
    @Priority(2)
    static class First extends Recorded
    {
    }

    @Provides
    @Priority(1)
    static class Second extends Recorded
    {
    }
}
