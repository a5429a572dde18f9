/*
 * Starts one web application with an emulator pool whose privilege guards /numbers/ and lists no
 * roles. It then creates a first-party session for a user with the administrator role and checks
 * how that session's cookie and CSRF token admit or refuse requests. start fills the shared app,
 * cookie and csrf fields that every test and post read, so it must run before them.
 */
package oracle.dbtools.http.cookies.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.security.Principal;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;

/**
 * Requests to a module that only signed in users may use, carrying the first-party session cookie
 * of a session that the program made.
 */
class CookieSessionTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // The privilege's roles list is empty, so the tests expect a signed-in user to pass and an
        // anonymous request to get 401.
        app = WebApplication.start(ConfigurationFolder.create().emulatorPool("hr", "sessions", "HR")
                .resource("jdbc/hr/metadata/modules/numbers.xml", "/oracle/dbtools/http/numbers.xml")
                .write("jdbc/hr/metadata/privileges/admin.json",
                        "{\"name\":\"signed.in\",\"roles\":[],\"patterns\":[\"/numbers/\"]}")
                .root());
        Sessions sessions = app.services().acquire(Sessions.class);
        SecurityToken token = sessions.create(SecurityToken.Kind.FIRST_PARTY, IdentityDomain.none(),
                List.<Principal>of(RoleBasedPrincipal.builder("jane").add("System Administrator").build()));
        // The header value is the cookie name, an equals sign and the token's string form.
        cookie = CookieSessionAuthenticator.DEFAULT_COOKIE_NAME + "=" + token;
        // The CSRF token is read back from the validated session, so a form post can send the
        // exact value the server holds for it.
        csrf = sessions.validate(SecurityToken.Kind.FIRST_PARTY, token).csrfToken();
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.close();
    }

    @Test
    void sessionCookieAuthenticatesItsUser() throws Exception
    {
        // The same path is refused without the cookie and served with it, so the cookie alone
        // makes the difference.
        assertEquals(401, app.get("hr/numbers/").statusCode());
        assertEquals(200, app.send(app.request("hr/numbers/").header("Cookie", cookie)).statusCode());
    }

    @Test
    void sessionCookieOfAnotherOriginIsIgnored() throws Exception
    {
        // An Origin of another site makes the otherwise valid cookie count for nothing.
        assertEquals(401, app.send(app.request("hr/numbers/").header("Cookie", cookie).header("Origin", "http://elsewhere.example"))
                .statusCode());
    }

    @Test
    void formPostNeedsTheSessionsCsrfToken() throws Exception
    {
        assertEquals(200, post("csrf_token=" + csrf));
        // A token that does not match the session's is refused even though the cookie is sent.
        assertEquals(401, post("csrf_token=forged"));
    }

    /**
     * Posts a urlencoded form with the session cookie and gives only the status code.
     */
    private static int post(String form) throws Exception
    {
        return app.send(app.request("hr/numbers/").header("Cookie", cookie).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))).statusCode();
    }

    private static WebApplication app;

    private static String cookie;

    private static String csrf;
}
