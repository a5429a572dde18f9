package oracle.dbtools.auth;

import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.RoleMappings;

/**
 * A principal that carries the roles it was granted and the identity domain it belongs to.
 */
public interface RoleBasedPrincipal extends Principal
{
    /**
     * @param role a role name, matched exactly
     * @return true if the principal has the role, directly or through a role mapping
     */
    boolean isUserInRole(String role);

    /**
     * @return the roles the principal is known to have, role mappings applied; roles that only a
     *         {@link RolesResolver} can confirm are not listed
     */
    Iterable<String> roles();

    /**
     * @return the identity domain of the principal, {@link IdentityDomain#none()} when it has none
     */
    IdentityDomain identityDomain();

    /**
     * @param name the name of the principal
     * @return a builder for a principal with that name and, until added, no roles
     */
    static Builder builder(String name)
    {
        return new Builder(name);
    }

    /**
     * @param existing a principal to copy; when it is role based its roles and identity domain are
     *            copied too
     * @return a builder starting from the existing principal
     */
    static Builder builder(Principal existing)
    {
        // A null name from the existing principal throws NullPointerException in the Builder
        // constructor.
        Builder builder = new Builder(existing.getName());
        if (existing instanceof RoleBasedPrincipal)
        {
            RoleBasedPrincipal roleBased = (RoleBasedPrincipal) existing;
            // These roles already have role mappings applied. The mappings and resolver of the
            // existing principal are not copied.
            builder.add(roleBased.roles());
            builder.identityDomain(roleBased.identityDomain());
        }
        return builder;
    }

    /**
     * Builds a {@link RoleBasedPrincipal}.
     */
    final class Builder
    {
        /**
         * Defaults to none, so a built principal never has a null identity domain.
         */
        private IdentityDomain identityDomain = IdentityDomain.none();
        private RoleMappings mappings;
        private final String name;
        private RolesResolver resolver;
        /**
         * Keeps roles in the order first added and drops repeats: add("a", "b", "a") holds [a, b].
         */
        private final Set<String> roles = new LinkedHashSet<String>();

        private Builder(String name)
        {
            this.name = Objects.requireNonNull(name, "name");
        }

        /**
         * @param roles role names to grant; nulls and duplicates are ignored
         * @return this builder
         */
        public Builder add(String... roles)
        {
            // A null array adds nothing.
            if (roles != null)
            {
                for (String role : roles)
                {
                    add(role);
                }
            }
            return this;
        }

        /**
         * @param roles role names to grant; nulls and duplicates are ignored
         * @return this builder
         */
        public Builder add(Iterable<String> roles)
        {
            if (roles != null)
            {
                for (String role : roles)
                {
                    add(role);
                }
            }
            return this;
        }

        /**
         * @return the principal
         */
        public RoleBasedPrincipal build()
        {
            // The principal copies this set, so adding roles to the builder afterwards does not
            // change it.
            return new RoleBasedPrincipalImpl(name, roles, identityDomain, mappings, resolver);
        }

        /**
         * @param identityDomain the identity domain of the principal; null means none
         * @return this builder
         */
        public Builder identityDomain(IdentityDomain identityDomain)
        {
            // Null is stored as none, so identityDomain() never returns null.
            this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
            return this;
        }

        /**
         * @param mappings the role mappings applied to the granted roles; null means none
         * @return this builder
         */
        public Builder mappings(RoleMappings mappings)
        {
            this.mappings = mappings;
            return this;
        }

        /**
         * @param resolver answers for roles that were not granted explicitly; null means none
         * @return this builder
         */
        public Builder resolver(RolesResolver resolver)
        {
            this.resolver = resolver;
            return this;
        }

        private void add(String role)
        {
            // Null roles are skipped.
            if (role != null)
            {
                roles.add(role);
            }
        }
    }
}
