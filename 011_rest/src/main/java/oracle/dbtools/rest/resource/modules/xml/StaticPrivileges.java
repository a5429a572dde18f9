/*
 * Loads the privileges of the static modules once, when the object is constructed. Each privilege
 * JSON file named by an API description is added with that API, and each one named by the
 * privilege manifests is added with no API. The files are read into one JSONPrivilegeSet builder,
 * and the built set answers every later query: module privileges, the constraint for a request and
 * the authorization mappings.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

/**
 * The privileges of the static modules: those each API lists, and those the privilege manifests
 * list. They protect the URI patterns they name and, for privileges outside an API, the modules
 * they name.
 */
@Provides
@ApplicationScoped
public class StaticPrivileges implements ModulePrivileges, HasAuthorizationMappings
{
    @Inject
    StaticPrivileges(Log log, StaticManifests manifests, ClassLoaderResources classLoaderResources,
        APIDescriptions apiDescriptions, JSONObjects json, AuthorizationConstraints auth)
    {
        JSONPrivilegeSet.Builder privileges = new JSONPrivilegeSet.Builder(new JSONPrivilegeSet.Dependencies(json, auth, log));
        // API privilege files are added first, then the manifest files.
        for (String name : apiDescriptions.names())
        {
            APIDescription api = apiDescriptions.api(name);
            for (String path : api.privilegePaths())
            {
                add(log, privileges, classLoaderResources, api, path);
            }
        }
        for (String path : manifests.privileges())
        {
            // A null API marks the privileges that belong to no API; the class comment says these
            // also protect the modules they name.
            add(log, privileges, classLoaderResources, null, path);
        }
        this.privileges = privileges.build();
    }

    @Override
    public String modulePrivilege(String moduleName)
    {
        return privileges.modulePrivilege(moduleName);
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request)
    {
        return privileges.authorizationConstraint(request);
    }

    @Override
    public AuthorizationMappings mappings()
    {
        return privileges.mappings();
    }

    /**
     * Adds one privilege file; a missing file or a read failure is logged and skipped.
     */
    private static void add(Log log, JSONPrivilegeSet.Builder privileges, ClassLoaderResources resources,
        APIDescription api, String path)
    {
        Resource resource = resources.get(path);
        // The warning names the API when there is one, so a missing file can be traced to the
        // description that lists it.
        if (resource == null)
        {
            log.warning("failed to locate privilege: " + path + (api == null ? "" : " for API: " + api.name()));
            return;
        }
        try (InputStream in = resource.inputStream())
        {
            privileges.add(api, in);
        }
        catch (IOException | RuntimeException e)
        {
            log.severe(e);
        }
    }

    private final JSONPrivilegeSet privileges;
}
