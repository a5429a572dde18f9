/*
 * Grants access when a principal holds any role from a named set, and carries the authentication
 * challenges to use otherwise. authorized performs the check. equals and hashCode look only at the
 * role list, so two constraints that differ in name or challenges but have equal roles compare
 * equal and hash alike.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Arrays;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.objects.SerializationPolicy;
import oracle.dbtools.objects.Serialize;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public class PrivilegeConstraintImpl implements PrivilegeConstraint, ImmutableBean {
    protected final String name;
    protected final Iterable<String> roles;
    protected final AuthenticationChallenge[] challenges;

    public PrivilegeConstraintImpl(String name, Iterable<String> roles, AuthenticationChallenge... challenges) {
        this.name = name;
        this.roles = roles;
        this.challenges = challenges;
    }

    /**
     * A null principal is always refused. Null or empty roles let any non-null principal through.
     * Otherwise the principal must be a RoleBasedPrincipal holding at least one listed role, so a
     * plain Principal is refused.
     */
    public boolean authorized(Principal principal) {
        if (principal != null) {
            // All roles / no roles
            if (NullOrEmpty.nullOrEmpty(roles)) {
                return true;
            }
            if (principal instanceof RoleBasedPrincipal) {
                RoleBasedPrincipal roleBased = (RoleBasedPrincipal)principal;
                for (String role : roles) {
                    if (roleBased.isUserInRole(role)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the same array passed to the constructor, and the array is excluded from
     * serialization.
     */
    @Serialize(SerializationPolicy.NEVER)
    public AuthenticationChallenge[] challenges() {
        return challenges;
    }

    /**
     * Equality compares roles only, and hashCode likewise depends only on the roles.
     */
    public boolean equals(AuthorizationConstraint constraint) {
        // Any PrivilegeConstraint implementation can match, not only this class, since only
        // roles() is compared.
        if (constraint instanceof PrivilegeConstraint) {
            PrivilegeConstraint other = (PrivilegeConstraint)constraint;
            return Iterables.equals(roles(), other.roles());
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof AuthorizationConstraint) {
            return equals((AuthorizationConstraint)obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same 31-based scheme as List.hashCode: roles ["a"] give 31*1 + 97 = 128, and
        // null or empty roles give 1.
        final int prime = 31;
        int result = 1;
        if (roles != null) {
            for (String role : roles()) {
                result = prime * result + ((role == null) ? 0 : role.hashCode());
            }
        }
        return result;
    }

    public String name() {
        return name;
    }

    @Override
    public Iterable<String> roles() {
        return roles;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName() + " [name=");
        builder.append(name);
        builder.append(", roles=");
        builder.append(roles);
        builder.append(", challenges=");
        builder.append(Arrays.toString(challenges));
        builder.append("]");
        return builder.toString();
    }
}
