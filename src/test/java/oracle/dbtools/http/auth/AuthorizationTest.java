/*
 * Starts one web application and checks which `Authorization` headers reach `PROTECTED`. Its
 * configuration holds a JWT public key from a fresh RSA pair, three credentials-file users, and a
 * role mapping from `operator` to `Listener Administrator`. A container realm adds two more users,
 * read from a temporary Tomcat users file. Each test sends a GET through `status` and expects 200
 * when the caller ends up with a permitted role and 401 otherwise.
 */
package oracle.dbtools.http.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.apache.catalina.users.MemoryUserDatabase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.Credentials;
import oracle.dbtools.auth.container.catalina.UserDatabaseUserRealm;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * A route that requires the {@code Configurations} privilege (roles {@code System Administrator},
 * {@code Listener Administrator}), requested without credentials, with HTTP Basic credentials of
 * users of the {@code credentials} file and of the container's realm, with bearer tokens, and
 * through the role mappings of {@code role-mapping.xml}.
 */
class AuthorizationTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The public half goes into the settings, and `keys` is kept to sign the tokens in
        // `bearerTokenIsAuthorizedByItsRolesUntilItExpires`.
        keys = Credentials.rsa();
        // A skew of `0s` gives no leeway on expiry, so a token that expired 300 s ago is refused.
        ConfigurationFolder conf = ConfigurationFolder.create()
                .settings("security.jwt.publicKey", Credentials.publicKey(keys), "security.jwt.allowed.skew", "0s")
                .user("admin", "secret", "System Administrator").user("dev", "secret", "SQL Developer").user("ops", "secret", "operator")
                .properties("role-mapping.xml", "operator", "Listener Administrator");
        Path file = Files.createTempFile("tomcat-users", ".xml");
        Files.write(file, ("<tomcat-users><role rolename=\"System Administrator\"/><role rolename=\"SQL Developer\"/>"
                + "<user username=\"tom\" password=\"cat\" roles=\"System Administrator\"/>"
                + "<user username=\"guest\" password=\"cat\" roles=\"SQL Developer\"/></tomcat-users>").getBytes(StandardCharsets.UTF_8));
        MemoryUserDatabase users = new MemoryUserDatabase("users");
        users.setPathname(file.toString());
        // `open()` reads the file, so it must come after `setPathname`.
        users.open();
        // The instance initializer of an anonymous subclass sets the realm's `database` field to
        // the opened user database.
        app = WebApplication.start(conf.root(), new UserDatabaseUserRealm()
        {
            {
                database = users;
            }
        });
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void requestWithoutCredentialsIsChallenged() throws Exception
    {
        HttpResponse<String> response = app.get(PROTECTED);
        assertEquals(401, response.statusCode());
        assertTrue(response.headers().allValues("WWW-Authenticate").stream().anyMatch(value -> value.startsWith("Basic realm=")),
                response.headers().toString());
    }

    @Test
    void fileUserWithTheRoleIsAuthorized() throws Exception
    {
        assertEquals(200, status(WebApplication.basic("admin", "secret")));
    }

    @Test
    void fileUserWithoutTheRoleOrWithAWrongPasswordIsRefused() throws Exception
    {
        // `dev` has only `SQL Developer`, and `admin` sends the wrong password. Both are refused
        // with 401, not 403.
        assertEquals(401, status(WebApplication.basic("dev", "secret")));
        assertEquals(401, status(WebApplication.basic("admin", "wrong")));
    }

    @Test
    void roleMappingGivesTheRole() throws Exception
    {
        // `ops` holds only `operator`, which reaches the route solely through the role mapping.
        assertEquals(200, status(WebApplication.basic("ops", "secret")));
    }

    @Test
    void realmUserIsAuthorizedByItsRoles() throws Exception
    {
        assertEquals(200, status(WebApplication.basic("tom", "cat")));
        // Realm users are judged by their roles as well: `tom` has `System Administrator` and
        // `guest` only `SQL Developer`.
        assertEquals(401, status(WebApplication.basic("guest", "cat")));
    }

    @Test
    void bearerTokenIsAuthorizedByItsRolesUntilItExpires() throws Exception
    {
        // JWT `exp` is in seconds since the epoch, hence the division. The two tokens expire 300 s
        // after and 300 s before now.
        long now = System.currentTimeMillis() / 1000;
        // The `roles` claim is a JSON string that itself holds a JSON array, hence the escaped
        // quotes.
        String roles = ",\"roles\":\"[{\\\"role\\\":\\\"System Administrator\\\"}]\"}";
        assertEquals(200, status("Bearer " + Credentials.jwt(keys, "{\"sub\":\"jane\",\"exp\":" + (now + 300) + roles)));
        assertEquals(401, status("Bearer " + Credentials.jwt(keys, "{\"sub\":\"jane\",\"exp\":" + (now - 300) + roles)));
    }

    private static int status(String authorization) throws Exception
    {
        return app.send(app.request(PROTECTED).header("Authorization", authorization)).statusCode();
    }

    /**
     * The route under test, which requires the `Configurations` privilege.
     */
    private static final String PROTECTED = "_/statistics/errors";

    private static WebApplication app;

    private static KeyPair keys;
}
