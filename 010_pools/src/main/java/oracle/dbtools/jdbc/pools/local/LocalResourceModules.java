/*
 * Gives each pool folder a filter that, on every request, looks up the folder's resources in a
 * cache shared by all filters. An entry is reused while the stamp made from the metadata folders'
 * modification times stays the same; otherwise privileges, modules and the modules' dispatcher are
 * read again and replace the entry. The filter then registers the resources, which
 * LocalModulesDispatcher takes its dispatcher from, and the privileges as the request's
 * authorization mappings.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

/**
 * Serves the REST modules defined in the folder of a local pool ({@code metadata/modules/*.xml}),
 * protected by the privileges in {@code metadata/privileges/*.json}. The modules of a folder are
 * read once and read again when a file in those folders changes.
 */
@Provides
@ApplicationScoped
public class LocalResourceModules
{
    @Inject
    public LocalResourceModules(Log log, XMLResourceModules modules, PathTemplates pathTemplates, ResourceModulePatterns routes,
            JDBCDispatchHooks hooks, ResourceGenerators generators, DispatchableServletDependencies dispatchDeps, JSONObjects json,
            AuthorizationConstraints auth)
    {
        this.log = log;
        this.moduleDeps = new XMLResourceModuleSet.Dependencies(modules, pathTemplates, routes, hooks, null, generators);
        this.privilegeDeps = new JSONPrivilegeSet.Dependencies(json, auth, log);
        this.generators = generators;
        this.dispatchDeps = dispatchDeps;
    }

    /**
     * The filter that adds the modules and privileges of the pool folder to a request's services.
     */
    public JDBCPoolFilter filter(Path poolFolder)
    {
        // A new filter on each call, but filters for the same folder share the cached resources.
        return new LocalModulesFilter(poolFolder);
    }

    private LocalPoolResources resources(Path poolFolder)
    {
        // The absolute, normalized path is the cache key, so different spellings of one folder
        // share one entry.
        Path key = poolFolder.toAbsolutePath().normalize();
        // Computed on every request, before the cache is consulted, so every request lists both
        // metadata folders.
        long modified = lastModified(key);
        LocalPoolResources existing = cache.get(key);
        // Any different stamp, older as well as newer, causes a reload.
        if (existing != null && existing.modified == modified)
        {
            return existing;
        }
        // Privileges are read first because the modules are built with them.
        LocalPoolPrivileges privileges = new LocalPoolPrivileges(log, privilegeDeps, key);
        LocalPoolModules modules = new LocalPoolModules(log, moduleDeps, privileges, key);
        DispatchableServlet dispatcher = modules.metadata().dispatcher(dispatchDeps, generators);
        LocalPoolResources loaded = new LocalPoolResources(modified, dispatcher, privileges);
        // No lock is held, so concurrent requests may both read the folder; the last put wins.
        cache.put(key, loaded);
        return loaded;
    }

    /**
     * The latest modification time of the metadata folders and their files.
     */
    private long lastModified(Path poolFolder)
    {
        // Stays -1 when neither folder exists, so a folder without metadata is loaded once and
        // then reused.
        long latest = -1L;
        for (String folder : METADATA_FOLDERS)
        {
            Path path = poolFolder.resolve(folder);
            if (Files.isDirectory(path))
            {
                try
                {
                    // The folder's own time counts as well as each entry's.
                    latest = Math.max(latest, Files.getLastModifiedTime(path).toMillis());
                    // Only direct entries are checked; files in deeper subfolders do not change
                    // the stamp.
                    try (DirectoryStream<Path> children = Files.newDirectoryStream(path))
                    {
                        for (Path child : children)
                        {
                            latest = Math.max(latest, Files.getLastModifiedTime(child).toMillis());
                        }
                    }
                }
                catch (IOException e)
                {
                    // On an error the stamp keeps what was gathered so far, so it may differ from
                    // the cached one and cause a reload.
                    log.fine(e);
                }
            }
        }
        return latest;
    }

    private final Map<Path, LocalPoolResources> cache = new ConcurrentHashMap<>();

    private final DispatchableServletDependencies dispatchDeps;

    private final ResourceGenerators generators;

    private final Log log;

    private final XMLResourceModuleSet.Dependencies moduleDeps;

    private final JSONPrivilegeSet.Dependencies privilegeDeps;

    /**
     * Both folders whose contents are read, so a change in either one changes the stamp.
     */
    private static final String[] METADATA_FOLDERS = { "metadata/modules/", "metadata/privileges/" };

    /**
     * What was read from one pool folder.
     */
    static final class LocalPoolResources
    {
        LocalPoolResources(long modified, DispatchableServlet dispatcher, HasAuthorizationMappings privileges)
        {
            this.modified = modified;
            this.dispatcher = dispatcher;
            this.privileges = privileges;
        }

        final DispatchableServlet dispatcher;

        /**
         * The stamp the entry was read at, compared with the current one on each request.
         */
        final long modified;

        final HasAuthorizationMappings privileges;
    }

    /**
     * Adds the dispatcher of the folder's modules (served through {@link LocalModulesDispatcher})
     * and its privileges to the request's services.
     */
    private final class LocalModulesFilter implements JDBCPoolFilter
    {
        LocalModulesFilter(Path poolFolder)
        {
            this.poolFolder = poolFolder;
        }

        @Override
        public void addServices(ServletRequest request, Services.Builder services)
        {
            LocalPoolResources resources = resources(poolFolder);
            // Registered so LocalModulesDispatcher can take the dispatcher from the request's
            // services.
            services.add(LocalPoolResources.class, resources, DependencyConstraints.NO_CONSTRAINTS);
            services.add(HasAuthorizationMappings.class, resources.privileges, DependencyConstraints.NO_CONSTRAINTS);
        }

        @Override
        public String toString()
        {
            return "LocalModulesFilter [" + poolFolder + "]";
        }

        private final Path poolFolder;
    }
}
