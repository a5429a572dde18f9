package oracle.dbtools.auth.domain;

import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * The identity domain (tenant) and identity service a principal or a resource belongs to. The
 * value {@link #none()} stands for no domain.
 */
public final class IdentityDomain
{
    /**
     * The single value for no domain; identityDomain returns it for a null or empty domain.
     */
    private static final IdentityDomain NONE = new IdentityDomain(null, null);

    private final String domain;
    private final String service;

    private IdentityDomain(String domain, String service)
    {
        this.domain = domain;
        this.service = service;
    }

    /**
     * @return the domain name, or null for {@link #none()}
     */
    public String domain()
    {
        return domain;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof IdentityDomain))
        {
            return false;
        }
        IdentityDomain other = (IdentityDomain) obj;
        // The service is part of equality: the same domain with another service is a different
        // domain.
        return Objects.equals(domain, other.domain) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(domain, service);
    }

    /**
     * @return true unless this is {@link #none()}
     */
    public boolean hasIdentityDomain()
    {
        return domain != null;
    }

    /**
     * @return the identity service name, possibly null
     */
    public String service()
    {
        return service;
    }

    @Override
    public String toString()
    {
        // Example: domain "a" with service "b" gives "a/b", with no service "a"; none() gives "".
        return hasIdentityDomain() ? (service == null ? domain : domain + "/" + service) : "";
    }

    /**
     * Checks that a principal belongs to this domain. A principal of another domain (or of none)
     * keeps its name but loses its roles, so it cannot use privileges granted in this domain.
     *
     * @param principal the principal to check, may be null
     * @return the principal unchanged when it belongs here or this is {@link #none()}, else a
     *         principal with the same name, no roles and this domain
     */
    public RoleBasedPrincipal verify(RoleBasedPrincipal principal)
    {
        // none() restricts nothing, so every principal passes unchanged, as does one whose domain
        // equals this one.
        if (principal == null || !hasIdentityDomain() || equals(principal.identityDomain()))
        {
            return principal;
        }
        // Only the name is carried over, so the roles of the other domain are dropped.
        return RoleBasedPrincipal.builder(principal.getName()).identityDomain(this).build();
    }

    /**
     * @param domain the domain name; null or empty means no domain
     * @param service the identity service name, may be null
     * @return the identity domain, {@link #none()} when the domain is null or empty
     */
    public static IdentityDomain identityDomain(String domain, String service)
    {
        if (domain == null || domain.isEmpty())
        {
            return NONE;
        }
        // An empty service becomes null, so "" and null give equal domains.
        return new IdentityDomain(domain, service == null || service.isEmpty() ? null : service);
    }

    /**
     * @return the value standing for no identity domain
     */
    public static IdentityDomain none()
    {
        return NONE;
    }
}
