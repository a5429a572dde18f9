package oracle.dbtools.auth.domain;

import java.security.Principal;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Authorizes only principals that belong to an identity domain, so users of one tenant cannot use
 * the resources of another.
 */
public class IdentityDomainConstraint implements AuthorizationConstraint
{
    public IdentityDomainConstraint(IdentityDomain identityDomain)
    {
        this.identityDomain = identityDomain;
    }

    /**
     * An anonymous request has no domain to contradict: it is left to the resource's own
     * constraints, whose challenges then ask it to sign in.
     */
    @Override
    public boolean authorized(Principal principal)
    {
        // A null constraint domain or none() restricts nothing.
        if (principal == null || identityDomain == null || !identityDomain.hasIdentityDomain())
        {
            return true;
        }
        if (principal instanceof RoleBasedPrincipal)
        {
            // Equality includes the service, so the same domain through another service is
            // refused.
            return identityDomain.equals(((RoleBasedPrincipal) principal).identityDomain());
        }
        // Other principal types carry no domain, so they are refused whenever a domain is set.
        return false;
    }

    @Override
    public AuthenticationChallenge[] challenges()
    {
        // This constraint offers no challenge of its own.
        return Challenges.NO_CHALLENGE;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof IdentityDomainConstraint))
        {
            return false;
        }
        IdentityDomainConstraint other = (IdentityDomainConstraint) obj;
        return identityDomain == null ? other.identityDomain == null : identityDomain.equals(other.identityDomain);
    }

    @Override
    public int hashCode()
    {
        return identityDomain == null ? 0 : identityDomain.hashCode();
    }

    public IdentityDomain identityDomain()
    {
        return identityDomain;
    }

    @Override
    public String name()
    {
        // Example: "identityDomain:a/b"; for none() it is "identityDomain:", and for a null domain
        // "identityDomain:null".
        return "identityDomain:" + identityDomain;
    }

    @Override
    public String toString()
    {
        return "IdentityDomainConstraint [" + identityDomain + "]";
    }

    private final IdentityDomain identityDomain;
}
