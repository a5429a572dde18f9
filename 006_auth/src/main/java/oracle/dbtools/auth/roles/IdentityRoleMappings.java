package oracle.dbtools.auth.roles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Role mappings that map nothing: every role stands for itself only.
 */
public class IdentityRoleMappings implements RoleMappings
{
    public IdentityRoleMappings()
    {
    }

    /**
     * No further roles are granted, so the result is always empty.
     */
    @Override
    public Collection<String> mapRoles(Iterable<String> existingRoles)
    {
        // The result is unmodifiable, so a caller that wants the granted roles too must take the
        // union in a new collection.
        List<String> mapped = new ArrayList<String>();
        return Collections.unmodifiableList(mapped);
    }

    /**
     * Same as the interface default: with nothing mapped, the only source of a role is the role
     * itself.
     */
    @Override
    public Collection<String> sourceRoles(String role)
    {
        return Collections.singleton(role);
    }

    @Override
    public String toString()
    {
        return "IdentityRoleMappings";
    }
}
