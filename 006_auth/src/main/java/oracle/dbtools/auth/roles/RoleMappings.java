package oracle.dbtools.auth.roles;

import java.util.Collection;
import java.util.Collections;

/**
 * Maps the roles a principal was granted to the roles it has in this application, for example a
 * container role {@code admin} to {@code System Administrator}.
 */
public interface RoleMappings
{
    /**
     * @param existingRoles the roles granted
     * @return the roles the granted roles map to; an implementation may include the granted roles
     *         themselves, so callers take the union of both
     */
    Collection<String> mapRoles(Iterable<String> existingRoles);

    /**
     * Lists the granted roles that would give a role, so that a principal whose roles cannot be
     * listed can be asked about each of them.
     *
     * @param role a role of this application
     * @return the role itself and each role name that maps to it; without mappings, just the role
     */
    default Collection<String> sourceRoles(String role)
    {
        // Without rules nothing maps to the role, so a principal whose roles cannot be listed is
        // asked about this one name only.
        return Collections.singleton(role);
    }
}
