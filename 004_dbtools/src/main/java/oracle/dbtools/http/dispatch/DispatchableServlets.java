/*
 * Scans the providers of the dependency scope and caches two views of them: a map from each
 * concrete {@code @Dispatches} class to the metadata the MetaDataFactory reads for it, and a list
 * of concrete DispatchableServlet classes without that annotation. Both views draw on
 * servletProviders(), which merges the classes provided as Servlet, HttpServlet and
 * HttpServletBase, in that order and without duplicates. Since one view needs the annotation and
 * the other excludes it, no class lands in both. Each cache is filled once, under the instance
 * lock.
 */
package oracle.dbtools.http.dispatch;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The servlets the dispatcher chooses from, found among the service providers of the scope: the
 * servlets annotated with {@code @Dispatches}, each with its dispatch metadata, and the servlets
 * that score requests themselves ({@link DispatchableServlet}).
 */
@Provides
public class DispatchableServlets
{
    @Inject
    public DispatchableServlets(Log log, Dependencies dependencies, MetaDataFactory metadata)
    {
        this.log = log;
        this.dependencies = dependencies;
        this.metadata = metadata;
    }

    /**
     * The metadata of each {@code @Dispatches} servlet, mapped to the servlet's class.
     */
    public synchronized ImmutableMap<DispatchMetaData, Class<?>> annotatedServlets()
    {
        // The map is built on the first call and reused afterwards, so providers registered later
        // are not seen by this instance.
        if (annotated == null)
        {
            ImmutableMap.Builder<DispatchMetaData, Class<?>> servlets = Immutables.maps().builder();
            for (Class<?> type : servletProviders())
            {
                // Interfaces and abstract classes are skipped even when annotated, since they
                // cannot be instantiated.
                if (type.isAnnotationPresent(Dispatches.class) && isConcrete(type))
                {
                    try
                    {
                        // A class whose metadata cannot be read is logged and left out, and the
                        // scan goes on, so one bad annotation does not empty the map.
                        servlets.add(metadata.forType(type), type);
                    }
                    catch (RuntimeException e)
                    {
                        log.severe("Could not read the dispatch metadata of: " + type.getName());
                        log.severe(e);
                    }
                }
            }
            annotated = servlets.build();
        }
        return annotated;
    }

    /**
     * The classes of the servlets that score requests themselves.
     */
    @SuppressWarnings("unchecked")
    public synchronized Iterable<Class<? extends DispatchableServlet>> dispatchableServlets()
    {
        if (dispatchable == null)
        {
            // Classes provided as DispatchableServlet come first, then the servlet providers. The
            // linked set keeps that order and drops a class found under both.
            Set<Class<?>> candidates = new LinkedHashSet<>();
            add(candidates, dependencies.providers(DispatchableServlet.class));
            candidates.addAll(servletProviders());
            List<Class<? extends DispatchableServlet>> servlets = new ArrayList<>();
            for (Class<?> type : candidates)
            {
                // Annotated classes belong to annotatedServlets. For example, a concrete {@code
                // @Dispatches} HttpServlet that also implements DispatchableServlet appears only
                // in that map, never here.
                if (DispatchableServlet.class.isAssignableFrom(type) && !type.isAnnotationPresent(Dispatches.class) && isConcrete(type))
                {
                    // The unchecked cast is backed by the isAssignableFrom test just above.
                    servlets.add((Class<? extends DispatchableServlet>) type);
                }
            }
            dispatchable = servlets;
        }
        return dispatchable;
    }

    @Override
    public String toString()
    {
        // Calling this runs both scans if they have not run yet.
        return "DispatchableServlets [annotated=" + annotatedServlets().values() + ", dispatchable=" + dispatchableServlets() + "]";
    }

    private Set<Class<?>> servletProviders()
    {
        Set<Class<?>> types = new LinkedHashSet<>();
        add(types, dependencies.providers(Servlet.class));
        add(types, dependencies.providers(HttpServlet.class));
        add(types, dependencies.providers(HttpServletBase.class));
        return types;
    }

    /**
     * Null provider lists and null entries are skipped, so a scope with no providers of a type
     * adds nothing.
     */
    private static void add(Set<Class<?>> types, Iterable<Class<?>> providers)
    {
        if (providers != null)
        {
            for (Class<?> type : providers)
            {
                if (type != null)
                {
                    types.add(type);
                }
            }
        }
    }

    private static boolean isConcrete(Class<?> type)
    {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }

    private ImmutableMap<DispatchMetaData, Class<?>> annotated;
    private final Dependencies dependencies;
    private List<Class<? extends DispatchableServlet>> dispatchable;
    private final Log log;
    private final MetaDataFactory metadata;
}
