package oracle.dbtools.http.auth;

import java.util.Arrays;
import java.util.Collections;

import javax.inject.Inject;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Turns the privileges declared by every {@link HasPrivileges} provider into constraints: a user
 * is authorized when holding any of the privilege's roles (any signed in user when it lists none).
 * A user who is not authorized is asked to sign in with HTTP Basic or a bearer token.
 */
@Provides
public class PrivilegeConstraintsProvider implements PrivilegeConstraints
{
    @Inject
    public PrivilegeConstraintsProvider(Iterable<HasPrivileges> privileges, Challenges challenges)
    {
        this.privileges = privileges;
        // Both challenges use the product name as their realm.
        String realm = Version.INSTANCE.getProductName();
        this.challenges = new AuthenticationChallenge[] { challenges.builder("Basic").realm(realm).build(),
                challenges.builder("Bearer").realm(realm).build() };
    }

    @Override
    public AuthorizationConstraint constraint(String privilegeName) throws IllegalArgumentException
    {
        // Null is refused outright rather than looked up.
        if (privilegeName == null)
        {
            throw new IllegalArgumentException("A privilege name is required");
        }
        // Providers are asked in iteration order, and the first one that knows the name wins when
        // several declare it.
        for (HasPrivileges source : privileges)
        {
            Privilege privilege = source.privilege(privilegeName);
            if (privilege != null)
            {
                String[] roles = privilege.roles();
                // Null roles become an empty list, meaning any signed in user is authorized.
                return new PrivilegeConstraintImpl(privilegeName, roles == null ? Collections.<String>emptyList() : Arrays.asList(roles),
                        challenges.clone());
            }
        }
        // An unknown name fails here instead of producing a constraint that protects nothing.
        throw new IllegalArgumentException("Unknown privilege: " + privilegeName);
    }

    private final AuthenticationChallenge[] challenges;
    private final Iterable<HasPrivileges> privileges;
}
