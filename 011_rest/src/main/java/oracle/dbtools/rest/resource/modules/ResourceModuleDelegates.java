package oracle.dbtools.rest.resource.modules;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.xml.StaticPrivileges;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;

/**
 * Makes {@link ResourceModuleDelegate}s over module XML files on the class path, so a servlet can
 * let a module serve the requests the module defines (for example its GET queries) and handle the
 * rest itself. A module is served under the versioned paths of the API it belongs to: the API that
 * lists the module path, or else the API whose modules are in the same folder tree
 * ({@code META-INF/modules/<api>/}).
 */
@Provides
public class ResourceModuleDelegates
{
    @Inject
    public ResourceModuleDelegates(ClassLoaderResources resources, XMLResourceModules modules, PathTemplates pathTemplates,
            ResourceModulePatterns routes, JDBCDispatchHooks hooks, StaticPrivileges privileges, ResourceGenerators generators,
            DispatchableServletDependencies dispatchDeps, APIDescriptions apis)
    {
        this.resources = resources;
        this.moduleDeps = new XMLResourceModuleSet.Dependencies(modules, pathTemplates, routes, hooks, privileges, generators);
        this.dispatchDeps = dispatchDeps;
        this.apis = apis;
    }

    /**
     * A delegate over the modules at the class path locations.
     *
     * @throws IOException when a module is missing or cannot be read
     */
    public ResourceModuleDelegate using(String... modulePaths) throws IOException
    {
        // Modules are added in the order given. With no paths, the result is an empty delegate.
        ResourceModuleDelegate.Builder builder = new ResourceModuleDelegate.Builder(moduleDeps, dispatchDeps);
        for (String modulePath : modulePaths)
        {
            Resource module = resources.get(modulePath);
            if (module == null)
            {
                // A missing module fails the whole call rather than being skipped.
                throw new IOException("Could not find the module: " + modulePath);
            }
            // The stream is closed after each module is added, even when adding it fails.
            try (InputStream in = module.inputStream())
            {
                builder.add(api(modulePath), in);
            }
        }
        return builder.build();
    }

    /**
     * The API the module belongs to, or null.
     */
    private APIDescription api(String modulePath)
    {
        // With no API descriptions, every module is served without an API.
        if (apis == null)
        {
            return null;
        }
        APIDescription best = null;
        // The search starts one below the minimum, so a folder-based match must share at least
        // three folders. For example, META-INF/modules/hr/emp.xml and META-INF/modules/hr/dept.xml
        // share three folders, while two paths sharing only META-INF/modules/ share two and never
        // match.
        int bestDepth = MINIMUM_SHARED_FOLDERS - 1;
        for (String name : apis.names())
        {
            APIDescription api = apis.api(name);
            if (api == null)
            {
                continue;
            }
            // A module can be listed as a normal module, an admin module or a CDB-only admin
            // module; all three lists are searched alike. A null list is skipped.
            for (Set<String> paths : new Set[] { api.modulePaths(), api.adminModulePaths(), api.cdbOnlyAdminModulePaths() })
            {
                if (paths == null)
                {
                    continue;
                }
                for (String path : paths)
                {
                    // An exact listing wins immediately, whatever folder match was found earlier.
                    if (modulePath.equals(path))
                    {
                        return api;
                    }
                    int depth = sharedFolders(modulePath, path);
                    // Only a strictly deeper match replaces the current best, so on a tie the API
                    // found first is kept.
                    if (depth > bestDepth)
                    {
                        bestDepth = depth;
                        best = api;
                    }
                }
            }
        }
        return best;
    }

    /**
     * The number of leading folders two resource paths share.
     */
    private static int sharedFolders(String first, String second)
    {
        // Example: "a/b/c.xml" and "a/b/d.xml" give 2, and "a/b/c.xml" and "a/x/c.xml" give 1.
        String[] a = first.split("/");
        String[] b = second.split("/");
        int shared = 0;
        // the last part of each path is the file name
        while (shared < a.length - 1 && shared < b.length - 1 && a[shared].equals(b[shared]))
        {
            // Counting stops at the first differing folder, so only a common prefix counts.
            shared++;
        }
        return shared;
    }

    private final APIDescriptions apis;

    private final DispatchableServletDependencies dispatchDeps;

    private final XMLResourceModuleSet.Dependencies moduleDeps;

    private final ClassLoaderResources resources;

    /** {@code META-INF/modules/<api>/} */
    private static final int MINIMUM_SHARED_FOLDERS = 3;
}
