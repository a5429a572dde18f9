package oracle.dbtools.auth;

import java.security.Principal;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes role based principals whose roles are widened by the given role mappings and that belong
 * to the given identity domain.
 */
@Provides
public class RoleBasedPrincipalsProvider implements RoleBasedPrincipals
{
    @Inject
    RoleBasedPrincipalsProvider(RoleMappings mappings)
    {
        // The injected constructor gives principals no identity domain.
        this(mappings, IdentityDomain.none());
    }

    public RoleBasedPrincipalsProvider(RoleMappings mappings, IdentityDomain identityDomain)
    {
        this.mappings = mappings;
        // Null is stored as none, so hasIdentityDomain() can always be called.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
    }

    @Override
    public RoleBasedPrincipal.Builder builder(String name)
    {
        // Mappings and identity domain are preset; the caller may still replace either on the
        // returned builder.
        return RoleBasedPrincipal.builder(name).mappings(mappings).identityDomain(identityDomain);
    }

    /**
     * Starts from the name, and for a role based principal its roles and identity domain; the
     * identity domain of this provider applies when it has one.
     */
    @Override
    public RoleBasedPrincipal.Builder builder(Principal existing)
    {
        // The roles copied from a role based principal are already mapped, and these mappings are
        // applied to them again at build time.
        RoleBasedPrincipal.Builder builder = RoleBasedPrincipal.builder(existing).mappings(mappings);
        // A role based principal keeps its own identity domain unless this provider has one. Any
        // other principal always takes this provider's identity domain, which may be none.
        if (identityDomain.hasIdentityDomain() || !(existing instanceof RoleBasedPrincipal))
        {
            builder.identityDomain(identityDomain);
        }
        return builder;
    }

    @Override
    public String toString()
    {
        return "RoleBasedPrincipalsProvider [mappings=" + mappings + ", identityDomain=" + identityDomain + "]";
    }

    private final IdentityDomain identityDomain;
    private final RoleMappings mappings;
}
