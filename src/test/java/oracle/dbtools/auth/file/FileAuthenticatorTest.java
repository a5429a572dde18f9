/*
 * Writes a credentials file of three users, all with password tiger hashed by line(), and allows
 * two failed attempts before a 500 ms lock. All tests share one Authenticators service from the
 * resulting application.
 */
package oracle.dbtools.auth.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.Credentials;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Users of the {@code credentials} file of the configuration folder, locked after two failures in
 * a row for half a second.
 */
class FileAuthenticatorTest
{
    @BeforeAll
    static void start() throws Exception
    {
        app = Credentials.application(ConfigurationFolder.create()
                .settings("security.credentials.attempts", "2", "security.credentials.lock.time", "500ms")
                .write("credentials", "# user;salted hash;roles\n" + line("scott", "SQL Developer, System Administrator")
                        + line("adams", "") + line("blake", "SQL Developer"))
                .root());
        authenticators = app.services().acquire(Authenticators.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void rightPasswordGivesTheUserWithItsRoles()
    {
        AuthenticationResult result = authenticators.authenticate(Credentials.basic("scott", "tiger"));
        assertEquals(AuthenticationStatus.VALID, result.status());
        assertEquals("scott", result.principal().getName());
        assertEquals("[SQL Developer, System Administrator]", result.principal().roles().toString());
    }

    @Test
    void wrongPasswordIsInvalidAndUnknownUserUnknown()
    {
        assertEquals(AuthenticationStatus.INVALID, authenticators.authenticate(Credentials.basic("adams", "lion")).status());
        assertEquals(AuthenticationStatus.UNKNOWN, authenticators.authenticate(Credentials.basic("nobody", "tiger")).status());
    }

    @Test
    void userIsLockedAfterTooManyFailuresUntilTheLockTimeHasPassed() throws Exception
    {
        // Two wrong passwords in a row reach the two-attempt limit.
        assertEquals(AuthenticationStatus.INVALID, authenticators.authenticate(Credentials.basic("blake", "lion")).status());
        assertEquals(AuthenticationStatus.INVALID, authenticators.authenticate(Credentials.basic("blake", "lion")).status());
        // Even the right password is refused while the lock holds.
        assertEquals(AuthenticationStatus.NOT_AUTHORIZED, authenticators.authenticate(Credentials.basic("blake", "tiger")).status());
        // 700 ms outlasts the 500 ms lock, so the next right password is accepted.
        Thread.sleep(700);
        assertEquals(AuthenticationStatus.VALID, authenticators.authenticate(Credentials.basic("blake", "tiger")).status());
    }

    private static String line(String user, String roles)
    {
        // Each user's hash is encoded separately, but every user's password is tiger.
        return user + ";" + SSHA.encode("tiger".toCharArray()) + ";" + roles + "\n";
    }

    private static ApplicationContext app;
    private static Authenticators authenticators;
}
