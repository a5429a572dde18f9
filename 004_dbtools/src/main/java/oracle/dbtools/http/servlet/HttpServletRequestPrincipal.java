/*
 * Turns the authenticated user of a servlet request into a role-based principal. principal() tries
 * the container's user principal first and falls back to the remote user name. In both cases it
 * builds the principal with a resolver that reads roles from the request. principals() chooses the
 * factory for that build: a shared default made from identity mappings with no identity domain, or
 * a new provider when the request has an identity domain or its services supply role mappings.
 */
package oracle.dbtools.http.servlet;

import java.security.Principal;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.RoleBasedPrincipalsProvider;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.roles.IdentityRoleMappings;
import oracle.dbtools.auth.roles.RoleMappings;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.auth.IdentityDomains;

public class HttpServletRequestPrincipal {

    /**
     * Returns null when the request has neither a user principal nor a remote user. A principal
     * that is already role-based is returned unchanged instead of being wrapped again.
     */
    public static RoleBasedPrincipal principal(HttpServletRequest request){
        Objects.requireNonNull(request);
        Principal existing = request.getUserPrincipal();
        if (existing == null) {
            String remoteUser = request.getRemoteUser();
            if (remoteUser == null) {
                return null;
            }
            RoleBasedPrincipal principal = principals(request).builder(remoteUser)
                    .resolver(new HttpServletRequestRolesResolver(request))
                    .build();
            return principal;
        } else if (existing instanceof RoleBasedPrincipal) {
            return (RoleBasedPrincipal)existing;
        }
        RoleBasedPrincipal principal = principals(request).builder(existing)
                .resolver(new HttpServletRequestRolesResolver(request))
                .build();
        return principal;
    }
    
    /**
     * Any failure to reach the request's services or to acquire RoleMappings is swallowed, and the
     * default mappings are kept. The check against MAPPINGS compares references, so any acquired
     * mappings object leads to a new provider.
     */
    static RoleBasedPrincipals principals(HttpServletRequest existing) {
        RoleMappings mappings = MAPPINGS;
        RoleBasedPrincipals principals = PRINCIPALS;
        
        try {
            Services services = SERVLET_REQUESTS.services(existing);
            mappings = services.acquire(RoleMappings.class);
        } catch (Throwable e) {
            // ignore
        }
        IdentityDomain identityDomain = IdentityDomains.instance().identityDomain(existing);
        if (identityDomain.hasIdentityDomain() || mappings != MAPPINGS) {
            principals = new RoleBasedPrincipalsProvider(mappings, identityDomain);
        }
        return principals;
    }
    
    private static final IdentityRoleMappings MAPPINGS = new IdentityRoleMappings();
    private static final RoleBasedPrincipals PRINCIPALS = new 
            RoleBasedPrincipalsProvider(MAPPINGS, IdentityDomain.none());
    private static final ServletRequests SERVLET_REQUESTS = new ServletRequests(HttpRequests.getInstance());
    
}
