package oracle.dbtools.http.auth;

import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * A privilege constraint together with the route pattern it was mapped to: it decides exactly as
 * the wrapped privilege does, and can be cached under the pattern.
 */
public class CacheablePrivilegeConstraint implements CacheableAuthorizationConstraint, PrivilegeConstraint
{
    private final PrivilegeConstraint constraint;

    private final RoutePattern pattern;

    /**
     * @param pattern the pattern the privilege protects
     * @param constraint the privilege
     */
    public CacheablePrivilegeConstraint(final RoutePattern pattern, final PrivilegeConstraint constraint)
    {
        // Both are required because equals and hashCode dereference them without a null check.
        this.pattern = Objects.requireNonNull(pattern);
        this.constraint = Objects.requireNonNull(constraint);
    }

    @Override
    public boolean authorized(final Principal principal)
    {
        return this.constraint.authorized(principal);
    }

    @Override
    public AuthenticationChallenge[] challenges()
    {
        return this.constraint.challenges();
    }

    /**
     * @return the wrapped privilege
     */
    public PrivilegeConstraint constraint()
    {
        return this.constraint;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof CacheablePrivilegeConstraint)
        {
            final CacheablePrivilegeConstraint other = (CacheablePrivilegeConstraint) obj;
            // Equality needs both the pattern and the privilege, so one privilege mapped to two
            // patterns gives two distinct cache entries.
            return this.pattern.equals(other.pattern) && this.constraint.equals(other.constraint);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal constraints always land in the
        // same cache bucket.
        return 31 * this.pattern.hashCode() + this.constraint.hashCode();
    }

    @Override
    public String name()
    {
        return this.constraint.name();
    }

    @Override
    public RoutePattern pattern()
    {
        return this.pattern;
    }

    @Override
    public Iterable<String> roles()
    {
        return this.constraint.roles();
    }

    @Override
    public String toString()
    {
        // Reads as the privilege followed by "for" and the pattern.
        return this.constraint + " for " + this.pattern;
    }
}
