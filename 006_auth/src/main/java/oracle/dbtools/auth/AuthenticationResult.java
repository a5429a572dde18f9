package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Arrays;
import java.util.Objects;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The outcome of {@link Authenticator#authenticate}: a status, the principal when the credentials
 * were valid, and the challenges to send back when they were not.
 */
public final class AuthenticationResult
{
    /**
     * Shared by every result without challenges; a zero-length array has no elements to change, so
     * sharing it is harmless.
     */
    private static final AuthenticationChallenge[] NONE = new AuthenticationChallenge[0];
    /**
     * One shared instance serves every unknown result, since it has no principal or challenges and
     * nothing in it can change.
     */
    private static final AuthenticationResult UNKNOWN = new AuthenticationResult(AuthenticationStatus.UNKNOWN, null, NONE);

    private final AuthenticationChallenge[] challenges;
    private final RoleBasedPrincipal principal;
    private final AuthenticationStatus status;

    private AuthenticationResult(AuthenticationStatus status, RoleBasedPrincipal principal, AuthenticationChallenge[] challenges)
    {
        this.status = status;
        this.principal = principal;
        // Copied so that a caller changing its array later cannot change this result; a null
        // array, as in invalid((AuthenticationChallenge[]) null), becomes empty.
        this.challenges = challenges == null ? NONE : challenges.clone();
    }

    /**
     * @return a copy of the challenges to send to the client, empty when there are none
     */
    public AuthenticationChallenge[] challenges()
    {
        // Copied again so that callers cannot alter the stored challenges.
        return challenges.clone();
    }

    /**
     * @return the authenticated principal, or null unless the status is
     *         {@link AuthenticationStatus#VALID}
     */
    public RoleBasedPrincipal principal()
    {
        return principal;
    }

    /**
     * @return the status of the authentication attempt
     */
    public AuthenticationStatus status()
    {
        return status;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("AuthenticationResult [status=");
        builder.append(status);
        if (principal != null)
        {
            builder.append(", principal=");
            builder.append(principal);
        }
        // Challenges are left out of the text when there are none.
        if (challenges.length > 0)
        {
            builder.append(", challenges=");
            builder.append(Arrays.toString(challenges));
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * @param challenges the challenges to send to the client, if any
     * @return a result for credentials that were recognized but are wrong
     */
    public static AuthenticationResult invalid(AuthenticationChallenge... challenges)
    {
        return new AuthenticationResult(AuthenticationStatus.INVALID, null, challenges);
    }

    /**
     * @param challenges the challenges to send to the client, if any
     * @return a result for a principal that may not sign in now
     */
    public static AuthenticationResult notAuthorized(AuthenticationChallenge... challenges)
    {
        return new AuthenticationResult(AuthenticationStatus.NOT_AUTHORIZED, null, challenges);
    }

    /**
     * @return a result for credentials the authenticator could not judge
     */
    public static AuthenticationResult unknown()
    {
        return UNKNOWN;
    }

    /**
     * @param principal the authenticated principal; one that is not role based gets no roles
     * @return a valid result for the principal
     */
    public static AuthenticationResult valid(Principal principal)
    {
        // A null principal throws NullPointerException naming "principal".
        Objects.requireNonNull(principal, "principal");
        // A role based principal is kept as it is. Any other is rebuilt from its name alone, with
        // no roles and the identity domain none.
        RoleBasedPrincipal roleBased = principal instanceof RoleBasedPrincipal ? (RoleBasedPrincipal) principal
                : RoleBasedPrincipal.builder(principal).build();
        // A valid result never carries challenges.
        return new AuthenticationResult(AuthenticationStatus.VALID, roleBased, NONE);
    }

    /**
     * @param name the name of the authenticated user
     * @return a builder for a valid result, to which the user's roles can be added
     */
    public static Builder valid(String name)
    {
        return new Builder(name);
    }

    /**
     * Builds a valid {@link AuthenticationResult} for a user and its roles.
     */
    public static final class Builder
    {
        private final RoleBasedPrincipal.Builder principal;

        private Builder(String name)
        {
            // A null name throws NullPointerException here, from the principal builder.
            this.principal = RoleBasedPrincipal.builder(name);
        }

        /**
         * @param roles roles granted to the user
         * @return this builder
         */
        public Builder add(Iterable<String> roles)
        {
            principal.add(roles);
            return this;
        }

        /**
         * @param roles roles granted to the user
         * @return this builder
         */
        public Builder add(String... roles)
        {
            principal.add(roles);
            return this;
        }

        /**
         * @return the valid result
         */
        public AuthenticationResult build()
        {
            // The built principal is role based, so valid(Principal) keeps it unchanged.
            return valid(principal.build());
        }

        /**
         * @param identityDomain the identity domain the user signed in to; null means none
         * @return this builder
         */
        public Builder identityDomain(IdentityDomain identityDomain)
        {
            principal.identityDomain(identityDomain);
            return this;
        }
    }
}
