/*
 * Creates one RSA key pair and configures its public key with a 60-second skew. It then acquires
 * the Authenticators service shared by all tests. Each test writes claims with times in seconds
 * from now(), signs them with Credentials.jwt and presents them as a bearer credential.
 */
package oracle.dbtools.auth.adwc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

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
 * Bearer JSON Web Tokens signed with the key of {@code security.jwt.publicKey}, checked with a
 * {@code security.jwt.allowed.skew} of one minute.
 */
class ADWCTokenAuthenticatorTest
{
    @BeforeAll
    static void start() throws Exception
    {
        keys = Credentials.rsa();
        app = Credentials.application(ConfigurationFolder.create()
                .settings("security.jwt.publicKey", Credentials.publicKey(keys), "security.jwt.allowed.skew", "60s").root());
        authenticators = app.services().acquire(Authenticators.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void signedTokenGivesItsSubjectWithItsRoles() throws Exception
    {
        long now = now();
        // The roles claim is a string holding a JSON array of objects, escaped twice: once for
        // Java and once for the JSON string. The principal's roles keep the array's order.
        String claims = "{\"sub\":\"jane\",\"iat\":" + now + ",\"exp\":" + (now + 300)
                + ",\"roles\":\"[{\\\"role\\\":\\\"SQL Developer\\\"},{\\\"role\\\":\\\"auditor\\\"}]\"}";
        AuthenticationResult result = authenticators.authenticate(Credentials.bearer(Credentials.jwt(keys, claims)));
        assertEquals(AuthenticationStatus.VALID, result.status());
        assertEquals("jane", result.principal().getName());
        assertEquals("[SQL Developer, auditor]", result.principal().roles().toString());
    }

    @Test
    void expiredOrNotYetValidTokenGetsTheInvalidTokenChallenge() throws Exception
    {
        long now = now();
        // Exp 90 seconds past and nbf 90 seconds ahead both exceed the 60-second skew. The third
        // token expires only 10 seconds ago, inside the skew, yet it still fails because its exp
        // comes before its iat.
        for (String claims : new String[] { "{\"sub\":\"jane\",\"exp\":" + (now - 90) + "}", "{\"sub\":\"jane\",\"nbf\":" + (now + 90) + "}",
                "{\"sub\":\"jane\",\"iat\":" + now + ",\"exp\":" + (now - 10) + "}" })
        {
            AuthenticationResult result = authenticators.authenticate(Credentials.bearer(Credentials.jwt(keys, claims)));
            assertEquals(AuthenticationStatus.INVALID, result.status(), claims);
            assertTrue(result.challenges()[0].toString().startsWith("Bearer error=\"invalid_token\""), result.toString());
        }
    }

    @Test
    void allowedSkewAcceptsSlightlyLateAndEarlyTokens() throws Exception
    {
        long now = now();
        // Thirty seconds either side is within the 60-second skew.
        for (String claims : new String[] { "{\"sub\":\"jane\",\"exp\":" + (now - 30) + "}", "{\"sub\":\"jane\",\"nbf\":" + (now + 30) + "}" })
        {
            assertEquals(AuthenticationStatus.VALID, authenticators.authenticate(Credentials.bearer(Credentials.jwt(keys, claims))).status(), claims);
        }
    }

    @Test
    void tokenSignedWithAnotherKeyIsNotAccepted() throws Exception
    {
        // A fresh key pair's signature does not verify against the configured key, giving UNKNOWN.
        // Tokens with a valid signature but bad times give INVALID instead.
        String forged = Credentials.jwt(Credentials.rsa(), "{\"sub\":\"jane\"}");
        assertEquals(AuthenticationStatus.UNKNOWN, authenticators.authenticate(Credentials.bearer(forged)).status());
    }

    private static long now()
    {
        // Seconds since the epoch, the unit of the JWT time claims.
        return System.currentTimeMillis() / 1000;
    }

    private static ApplicationContext app;
    private static Authenticators authenticators;
    private static KeyPair keys;
}
