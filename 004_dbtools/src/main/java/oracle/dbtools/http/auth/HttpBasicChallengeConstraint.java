/*
 * Holds one realm and one Basic challenge built for it at construction; equality, hash code and
 * name all depend on the realm alone.
 */
package oracle.dbtools.http.auth;

import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Requires an authenticated user, and asks for one with an HTTP Basic challenge
 * ({@code WWW-Authenticate: Basic realm="..."}) for the given realm.
 */
public class HttpBasicChallengeConstraint implements AuthorizationConstraint
{
    public HttpBasicChallengeConstraint(String realm)
    {
        this.realm = realm;
        // A null realm gives a challenge with an empty realm, while the realm field itself stays
        // null.
        this.challenges = new AuthenticationChallenge[] { new Challenges().builder(BASIC).realm(realm == null ? "" : realm).build() };
    }

    /**
     * Any authenticated user satisfies the constraint.
     */
    @Override
    public boolean authorized(Principal principal)
    {
        return principal != null;
    }

    @Override
    public AuthenticationChallenge[] challenges()
    {
        // A shallow copy, so callers cannot replace the entries of the shared array, though the
        // challenge objects themselves are shared.
        return challenges.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof HttpBasicChallengeConstraint))
        {
            return false;
        }
        // Two constraints with the same realm, both null included, are equal.
        return Objects.equals(realm, ((HttpBasicChallengeConstraint) obj).realm);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(realm);
    }

    @Override
    public String name()
    {
        // For realm "API" this gives "Basic API".
        return BASIC + " " + realm;
    }

    public String realm()
    {
        return realm;
    }

    @Override
    public String toString()
    {
        return "HttpBasicChallengeConstraint [realm=" + realm + "]";
    }

    private final AuthenticationChallenge[] challenges;

    private final String realm;

    private static final String BASIC = "Basic";
}
