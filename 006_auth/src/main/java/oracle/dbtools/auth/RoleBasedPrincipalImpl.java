/*
 * Holds a principal's name, identity domain and role set, fixing the roles once at construction as
 * the granted roles plus whatever the role mappings derive from them. isUserInRole checks that
 * fixed set first and asks the resolver only when the role is not in it. Equality compares name,
 * roles and identity domain, while the hash uses the name alone.
 */
package oracle.dbtools.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.RoleMappings;

/**
 * The {@link RoleBasedPrincipal} made by {@link RoleBasedPrincipal.Builder}. Role mappings are
 * applied once, when it is built.
 */
final class RoleBasedPrincipalImpl implements RoleBasedPrincipal
{
    private final IdentityDomain identityDomain;
    private final RoleMappings mappings;
    private final String name;
    private final RolesResolver resolver;
    private final Set<String> roles;

    RoleBasedPrincipalImpl(String name, Collection<String> granted, IdentityDomain identityDomain, RoleMappings mappings,
            RolesResolver resolver)
    {
        this.name = name;
        this.identityDomain = identityDomain;
        this.mappings = mappings;
        this.resolver = resolver;
        // The granted roles come first and keep their order; the set drops duplicates. For
        // example, granted [A] with mapRoles returning [B, A] gives roles [A, B].
        Set<String> roles = new LinkedHashSet<String>(granted);
        if (mappings != null)
        {
            roles.addAll(mappings.mapRoles(new ArrayList<String>(granted)));
        }
        // Wrapped as unmodifiable so roles() can return the set itself without callers being able
        // to change it.
        this.roles = Collections.unmodifiableSet(roles);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof RoleBasedPrincipalImpl))
        {
            return false;
        }
        RoleBasedPrincipalImpl other = (RoleBasedPrincipalImpl) obj;
        return name.equals(other.name) && roles.equals(other.roles) && identityDomain.equals(other.identityDomain);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        // Only the name is hashed; this agrees with equals, since principals that are equal always
        // share a name.
        return name.hashCode();
    }

    @Override
    public IdentityDomain identityDomain()
    {
        return identityDomain;
    }

    @Override
    public boolean isUserInRole(String role)
    {
        // The builder never stores a null role, so null is answered false at once, without asking
        // the resolver.
        if (role == null)
        {
            return false;
        }
        if (roles.contains(role))
        {
            return true;
        }
        if (resolver != null)
        {
            // a role may also be held through a role the resolver confirms and that maps to it
            Iterable<String> candidates = mappings == null ? Collections.singleton(role) : mappings.sourceRoles(role);
            for (String candidate : candidates)
            {
                if (resolver.isUserInRole(candidate))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Iterable<String> roles()
    {
        return roles;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("RoleBasedPrincipal [name=");
        builder.append(name);
        builder.append(", roles=");
        builder.append(roles);
        // The identity domain is printed only when there is one, so a principal without one shows
        // just its name and roles.
        if (identityDomain.hasIdentityDomain())
        {
            builder.append(", identityDomain=");
            builder.append(identityDomain);
        }
        builder.append("]");
        return builder.toString();
    }
}
