package oracle.dbtools.http.auth;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.http.auth.external.ExternalSessionVerifier;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Recognizes the user whose credentials a request carries (HTTP Basic user name and password, a
 * bearer token, a session cookie) by asking the program's {@link Authenticators} through
 * {@link HttpBasicAuthentication}. The user found, with the role mappings applied, becomes the
 * request's principal through {@code ExternalSessionFilter}. A request that already has a
 * principal is left alone.
 */
@Provides
public class CredentialsSessionVerifier implements ExternalSessionVerifier
{
    @Inject
    public CredentialsSessionVerifier(Authenticators authenticators, RoleBasedPrincipals principals)
    {
        this.authenticators = authenticators;
        this.principals = principals;
    }

    @Override
    public RoleBasedPrincipal externalPrincipal(HttpServletRequest request)
    {
        // A request whose principal is already set keeps it; null here means this verifier adds no
        // user.
        if (request.getUserPrincipal() != null)
        {
            return null;
        }
        AuthenticationResult result = authenticators.authenticate(new HttpBasicAuthentication(request));
        // Every status other than VALID, failures included, gives null, the same answer as a
        // request with no credentials at all.
        if (AuthenticationStatus.VALID != result.status())
        {
            return null;
        }
        // The builder applies the role mappings to the authenticated user.
        return principals.builder(result.principal()).build();
    }

    private final Authenticators authenticators;

    private final RoleBasedPrincipals principals;
}
