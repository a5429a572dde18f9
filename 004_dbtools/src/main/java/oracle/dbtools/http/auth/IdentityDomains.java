package oracle.dbtools.http.auth;

import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Supports integration with identity domains and services
 */
@Provides
public class IdentityDomains {

    @Inject
    public IdentityDomains() {
    }

    public IdentityDomain identityDomain(final ServletRequest request) {
	HttpServletRequest req = (HttpServletRequest)request;
	final IdentityDomain identityDomain = IdentityDomain.identityDomain(
		InternalHeaders.IDENTITY_DOMAIN.get(req),
		InternalHeaders.IDENTITY_SERVICE.get(req));
	return identityDomain;
    }

    /**
     * Validates that the request principal is allowed to access the identity domain 
     * 
     * The identity domain and service headers are added to the returned request and
     * a role based principal is filtered by the identity domain.
     * 
     * @param request the request (this will not be modified)
     * @param identityDomain the identifier for the domain and service field
     * 
     * @return the request possibly with an updated principal
     */
    public HttpServletRequest validateAndAddIdentityDomain(final ServletRequest request, final IdentityDomain identityDomain) {

	// The request is returned unchanged when no domain applies or it cannot be modified; only
	// ImmutableHttpServletRequest supports modify.
	if (identityDomain == null || !identityDomain.hasIdentityDomain() || !(request instanceof ImmutableHttpServletRequest)) {
	    return (HttpServletRequest)request;
	}
	ImmutableHttpServletRequest req = (ImmutableHttpServletRequest)request;
	final HttpServletRequestBuilder modified = req.modify();
	final Principal principal = req.getUserPrincipal();
	// Only role based principals are filtered by the domain; other principals pass through
	// unchanged.
	if (principal instanceof RoleBasedPrincipal) {
	    final RoleBasedPrincipal roleBasedPrincipal = (RoleBasedPrincipal)principal;
	    final RoleBasedPrincipal filteredPrincipal = identityDomain.verify(roleBasedPrincipal);
	    modified.principal(filteredPrincipal);
	}
	// The domain and service are written back as internal headers so identityDomain can read them
	// again later.
	modified.addHeaders(
		InternalHeaders.IDENTITY_DOMAIN.toString(), identityDomain.domain(),
		InternalHeaders.IDENTITY_SERVICE.toString(), identityDomain.service());
	return modified.build();
    }

    public static IdentityDomains instance() {
	return INSTANCE;
    }
    /**
     * Shared instance for callers outside dependency injection; the class holds no state.
     */
    private static final IdentityDomains INSTANCE = new IdentityDomains();

}
