/*
 * Sets up an embedded Tomcat as a server.xml would: a global UserDatabase resource over a
 * temporary copy of tomcat-users.xml, and a UserDatabaseUserRealm that finds it by name. A servlet
 * passes each request, with its user and password parameters, to the program's Authenticators. It
 * writes back the status and, when there is a principal, the roles. authenticate() calls that
 * servlet over HTTP. Naming system properties are saved before Tomcat starts and restored after it
 * stops.
 */
package oracle.dbtools.auth.container.catalina;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.naming.Context;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.Credentials;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Users of a Tomcat realm over {@code tomcat-users.xml}, configured as in {@code server.xml}: a
 * global {@code UserDatabase} resource and {@link UserDatabaseUserRealm}. A servlet authenticates
 * each request's user through the program's {@link Authenticators}.
 */
class CatalinaAuthenticatorTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // enableNaming changes JVM-wide system properties, so a copy is kept for stop() to
        // restore.
        naming = (Properties) System.getProperties().clone();
        Path base = Files.createTempDirectory("tomcat");
        Path users = base.resolve("tomcat-users.xml");
        try (InputStream in = CatalinaAuthenticatorTest.class.getResourceAsStream("tomcat-users.xml"))
        {
            Files.copy(in, users);
        }
        app = Credentials.application(ConfigurationFolder.create().root());
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        // Port 0 lets the system choose a free port; authenticate() reads the real one back from
        // the connector.
        tomcat.setPort(0);
        tomcat.enableNaming();
        ContextResource database = new ContextResource();
        database.setName("UserDatabase");
        database.setType("org.apache.catalina.UserDatabase");
        // The memory user database factory loads users from the file given as pathname.
        database.setProperty("factory", "org.apache.catalina.users.MemoryUserDatabaseFactory");
        database.setProperty("pathname", users.toString());
        tomcat.getServer().getGlobalNamingResources().addResource(database);
        UserDatabaseUserRealm realm = new UserDatabaseUserRealm();
        // Must match the resource name registered above, or the realm finds no user database.
        realm.setResourceName("UserDatabase");
        tomcat.getEngine().setRealm(realm);
        org.apache.catalina.Context context = tomcat.addContext("", base.toString());
        Tomcat.addServlet(context, "authenticate", new HttpServlet()
        {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                Authenticators authenticators = app.services().acquire(Authenticators.class);
                AuthenticationResult result = authenticators.authenticate(
                        Credentials.request(request, request.getParameter("user"), request.getParameter("password")));
                // Yields for example "VALID [..]", or the bare status when no principal came back.
                response.getWriter().print(result.status() + (result.principal() == null ? "" : " " + result.principal().roles()));
            }
        });
        context.addServletMappingDecoded("/*", "authenticate");
        // Tomcat creates its default connector lazily, so this call is needed before start for the
        // server to listen.
        tomcat.getConnector();
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        app.close();
        // Each property is reset to its saved value, or removed if it was unset before, so later
        // tests do not inherit Tomcat's naming setup.
        for (String name : new String[] { "catalina.useNaming", Context.INITIAL_CONTEXT_FACTORY, Context.URL_PKG_PREFIXES })
        {
            if (naming.getProperty(name) == null)
            {
                System.clearProperty(name);
            }
            else
            {
                System.setProperty(name, naming.getProperty(name));
            }
        }
    }

    @Test
    void realmUserComesBackWithDirectAndGroupRoles() throws Exception
    {
        assertEquals("VALID [SQL Developer, System Administrator]", authenticate("scott", "tiger"));
    }

    @Test
    void wrongPasswordIsLeftToOtherAuthenticators() throws Exception
    {
        assertEquals("UNKNOWN", authenticate("scott", "lion"));
    }

    private static String authenticate(String user, String password) throws Exception
    {
        // The servlet reads these query values back with getParameter.
        URI uri = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/?user=" + user + "&password=" + password);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static ApplicationContext app;
    private static Properties naming;
    private static Tomcat tomcat;
}
