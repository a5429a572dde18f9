/*
 * Reads every privilege document of a pool folder once, in the constructor, into one
 * JSONPrivilegeSet, and answers all three lookups from that set. Changed files are not read again
 * by this object; a new instance must be made to pick them up.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.xml.ModulePrivileges;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

/**
 * The privileges that protect the REST modules of a local pool, read from the JSON privilege
 * documents in {@code metadata/privileges/*.json} of the pool folder. A pool without that folder
 * has no privileges, so its modules are public.
 */
class LocalPoolPrivileges implements ModulePrivileges, HasAuthorizationMappings
{
    LocalPoolPrivileges(Log log, JSONPrivilegeSet.Dependencies deps, Path poolFolder)
    {
        JSONPrivilegeSet.Builder privileges = new JSONPrivilegeSet.Builder(deps);
        // The relative folder is resolved against the pool folder.
        Path folder = poolFolder.resolve(PRIVILEGES_FOLDER);
        if (Files.isDirectory(folder))
        {
            // The glob matches only direct children ending in .json; subfolders are not searched,
            // and files are added in the order the directory stream gives them.
            try (DirectoryStream<Path> children = Files.newDirectoryStream(folder, "*.json"))
            {
                for (Path child : children)
                {
                    try (InputStream in = Files.newInputStream(child))
                    {
                        privileges.add(in);
                    }
                    catch (IOException | RuntimeException e)
                    {
                        log.severe("Error occurred reading: " + child);
                        log.severe(e);
                        // A file that cannot be read or parsed fails the whole constructor: the
                        // IllegalStateException is not caught by the outer catch, which handles
                        // only IOException.
                        throw new IllegalStateException("Error occurred reading: " + child, e);
                    }
                }
            }
            catch (IOException e)
            {
                // A folder that cannot be opened or listed is only logged; documents already added
                // are kept and the set is still built.
                log.severe(e);
            }
        }
        // Built even when the folder is missing or empty, giving a set with no privileges.
        this.privileges = privileges.build();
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

    @Override
    public String modulePrivilege(String moduleName)
    {
        return privileges.modulePrivilege(moduleName);
    }

    private final JSONPrivilegeSet privileges;

    private static final String PRIVILEGES_FOLDER = "metadata/privileges/";
}
