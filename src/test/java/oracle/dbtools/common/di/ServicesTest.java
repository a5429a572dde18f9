/*
 * Builds one application scope for the whole class from the class path's manifests, eight nested
 * test providers and two named values, then checks injection through it. The checks cover named,
 * iterable and optional constructor parameters, sharing between a parent and a child scope,
 * failure on a missing dependency, and cycle detection. The scope is a static field shared by all
 * tests: it is built once before them and closed once after them, so no test may close it.
 * Consumer is cached in that scope, so every test that acquires Consumer from it gets the same
 * instance.
 */
package oracle.dbtools.common.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The application scope as the program builds it: every provider of the class path's manifests,
 * plus a few test providers added the same way.
 */
class ServicesTest
{
    @BeforeAll
    static void build()
    {
        // Each add registers one nested class. named supplies the @Named values, so "count" is the
        // Integer 3 that Consumer receives as an int.
        scope = Services.builder()
                .load(ServicesTest.class.getClassLoader())
                .add(Consumer.class).add(Low.class).add(High.class).add(Shared.class)
                .add(Working.class).add(NeedsAbsent.class).add(Chicken.class).add(Egg.class)
                .named(Map.<String, Object>of("greeting", "hello", "count", 3))
                .build("Application Scope");
    }

    @AfterAll
    static void close() throws Exception
    {
        scope.close();
    }

    @Test
    void injectsNamedIterableAndOptionalParametersAndRealProviders()
    {
        Consumer consumer = scope.acquire(Consumer.class);
        assertEquals("hello", consumer.greeting);
        assertEquals(3, consumer.count);
        // The iterable holds every Part provider ordered by @Priority, with the higher value
        // first: High (5) comes before Low (1).
        assertEquals(List.of(High.class, Low.class), classes(consumer.parts));
        // @Optional lets the unbound Absent arrive as null, where NeedsAbsent, which lacks it,
        // fails.
        assertNull(consumer.absent);
        // providers of the program's own manifest, with their own dependencies
        assertNotNull(consumer.timers.report());
        assertNotNull(consumer.log);
        // A second acquire returns the cached instance, which the child-scope test relies on when
        // it compares instances across scopes.
        assertSame(consumer, scope.acquire(Consumer.class));
    }

    @Test
    void childScopeSharesApplicationScopedInstances() throws Exception
    {
        Part own = new Low();
        List<String> closed = new ArrayList<>();
        // The child gets a fixed Part binding and a close hook, and the hook's entry in closed
        // shows that closing the child ran it.
        Services child = scope.extend().set(Part.class, own).onClose(() -> closed.add("child")).build("child");
        // @ApplicationScoped instances are shared, so parent and child return one object. LogSink,
        // a provider from the program's own manifest, behaves the same way.
        assertSame(scope.acquire(Shared.class), child.acquire(Shared.class));
        assertSame(scope.acquire(LogSink.class), child.acquire(LogSink.class));
        // a plain @Provides class has one instance in each scope
        assertNotSame(scope.acquire(Consumer.class), child.acquire(Consumer.class));
        // a binding set in the child hides the parent's
        assertEquals(List.of(own), child.acquire(Consumer.class).parts);
        // The parent still resolves a single Part to High, the higher priority, so the child's
        // binding has not reached the parent.
        assertEquals(High.class, scope.acquire(Part.class).getClass());
        child.close();
        assertEquals(List.of("child"), closed);
    }

    @Test
    void missingDependencyFailsUnlessIgnored()
    {
        // NeedsAbsent requires Absent without @Optional, so acquiring it directly throws, and the
        // message names the missing type.
        MissingDependencyException e = assertThrows(MissingDependencyException.class, () -> scope.acquire(NeedsAbsent.class));
        assertTrue(e.getMessage().contains(Absent.class.getName()), e.getMessage());
        // With the flag true, providers whose dependencies cannot be met are skipped, which leaves
        // only Working of the two Plugin classes.
        assertEquals(List.of(Working.class), classes(scope.acquireAll(Plugin.class, DependencyConstraints.NO_CONSTRAINTS, true)));
        // With the flag false the call itself still returns. The failure appears only while the
        // result is iterated, and as the implementation package's exception type, which is why
        // classes(all) runs inside assertThrows.
        Iterable<Plugin> all = scope.acquireAll(Plugin.class, DependencyConstraints.NO_CONSTRAINTS, false);
        assertThrows(oracle.dbtools.injector.impl.MissingDependencyException.class, () -> classes(all));
    }

    @Test
    void cycleIsReported()
    {
        // Chicken needs Egg and Egg needs Chicken, and the message names Egg, the other member of
        // the loop.
        CyclicDependencyException e = assertThrows(CyclicDependencyException.class, () -> scope.acquire(Chicken.class));
        assertTrue(e.getMessage().contains(Egg.class.getName()), e.getMessage());
    }

    /**
     * Maps instances to their classes so that order and membership can be compared with
     * List.equals. Iterating here is also where acquireAll's failure surfaces, as the
     * missing-dependency test shows.
     */
    private static List<Class<?>> classes(Iterable<?> instances)
    {
        List<Class<?>> classes = new ArrayList<>();
        for (Object instance : instances) {
            classes.add(instance.getClass());
        }
        return classes;
    }

    interface Part
    {
    }

    interface Plugin
    {
    }

    interface Absent
    {
    }

    @Provides
    @Priority(1)
    static class Low implements Part
    {
    }

    @Provides
    @Priority(5)
    static class High implements Part
    {
    }

    @Provides
    static class Consumer
    {
        @Inject
        Consumer(@Named("greeting") String greeting, @Named("count") int count, Iterable<Part> parts, @Optional Absent absent,
                 ExecutionTimers timers, Log log)
        {
            this.greeting = greeting;
            this.count = count;
            this.parts = parts;
            this.absent = absent;
            this.timers = timers;
            this.log = log;
        }

        final Absent absent;

        final int count;

        final String greeting;

        final Log log;

        final Iterable<Part> parts;

        final ExecutionTimers timers;
    }

    @ApplicationScoped
    @Provides
    static class Shared
    {
    }

    @Provides
    static class Working implements Plugin
    {
    }

    @Provides
    static class NeedsAbsent implements Plugin
    {
        @Inject
        NeedsAbsent(Absent absent)
        {
        }
    }

    @Provides
    static class Chicken
    {
        @Inject
        Chicken(Egg egg)
        {
        }
    }

    @Provides
    static class Egg
    {
        @Inject
        Egg(Chicken chicken)
        {
        }
    }

    /**
     * Shared by every test: written in build and closed in close.
     */
    private static Services scope;
}
