package oracle.dbtools.auth;

import java.security.Principal;

/**
 * Service that makes {@link RoleBasedPrincipal} instances with the role mappings and identity
 * domain of its scope applied.
 */
public interface RoleBasedPrincipals
{
    /**
     * @param name the name of the principal
     * @return a builder for the principal
     */
    RoleBasedPrincipal.Builder builder(String name);

    /**
     * @param existing a principal to start from; a role based one has its roles copied
     * @return a builder for the principal
     */
    RoleBasedPrincipal.Builder builder(Principal existing);
}
