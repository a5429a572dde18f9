/*
 * Creates and validates stateless first-party session tokens for a user of a credentials file,
 * with the first-party token lifetime set to 1. signIn authenticates the user, builds the
 * session's principal list and asks the Sessions service for a token. The tests turn that token
 * back into a session, or show it refused when altered, of the wrong kind or expired.
 */
package oracle.dbtools.auth.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.Credentials;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.file.SSHA;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Stateless first party sessions for a user of the credentials file, lasting one second
 * ({@code security.tokens.lifetime.firstParty}).
 */
class SessionsTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Scott's password is tiger and his roles are "SQL Developer" and "auditor". The lifetime
        // setting keeps the expiry test short.
        app = Credentials.application(ConfigurationFolder.create().settings("security.tokens.lifetime.firstParty", "1")
                .write("credentials", "scott;" + SSHA.encode("tiger".toCharArray()) + ";SQL Developer, auditor\n").root());
        // Acquired once and shared by both tests.
        sessions = app.services().acquire(Sessions.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void sessionTokenGivesBackItsPrincipalAndCsrfValue()
    {
        // The token goes through its string form, as it would travel to a client.
        Session session = sessions.validate(SecurityToken.Kind.FIRST_PARTY, signIn().toString());
        assertEquals("scott", session.principal().getName());
        // The roles read back from the token match those of the credentials file.
        assertEquals("[SQL Developer, auditor]", session.principal().roles().toString());
        assertNotNull(session.csrfToken());
    }

    @Test
    void alteredOrExpiredTokenDoesNotValidate() throws Exception
    {
        String token = signIn().toString();
        int middle = token.length() / 2;
        // Replaces the middle character with 'A', or with 'B' if it already is 'A', so the altered
        // token always differs in exactly one character.
        String altered = token.substring(0, middle) + (token.charAt(middle) == 'A' ? 'B' : 'A') + token.substring(middle + 1);
        assertNull(sessions.validate(SecurityToken.Kind.FIRST_PARTY, altered));
        // A genuine first-party token is refused when validated as a third-party one.
        assertNull(sessions.validate(SecurityToken.Kind.THIRD_PARTY, token));
        // Waits 1.1 seconds, past the one-second lifetime, so this test takes at least that long.
        Thread.sleep(1100);
        assertNull(sessions.validate(SecurityToken.Kind.FIRST_PARTY, token));
    }

    /**
     * Authenticates the user and starts a session for it: its principals are the user, then its
     * roles.
     */
    private static SecurityToken signIn()
    {
        RoleBasedPrincipal user = app.services().acquire(Authenticators.class).authenticate(Credentials.basic("scott", "tiger")).principal();
        List<Principal> principals = new ArrayList<Principal>();
        principals.add(user);
        for (String role : user.roles())
        {
            // Each role becomes its own Principal whose name is the role.
            principals.add(() -> role);
        }
        // The session takes the identity domain of the authenticated user.
        return sessions.create(SecurityToken.Kind.FIRST_PARTY, user.identityDomain(), principals);
    }

    private static ApplicationContext app;
    private static Sessions sessions;
}
