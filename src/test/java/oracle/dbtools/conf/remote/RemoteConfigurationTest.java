/*
 * Starts an HttpServer on the loopback interface at a free port, serving four fixed answers. These
 * are a JSON configuration with settings and a templated search link, a 500, a 401, and a 200
 * whose body is not JSON. Each test points config.url at one of them. The good one must yield
 * REMOTE state and injected settings. Each bad one must make the ApplicationContext constructor
 * throw an IllegalStateException whose cause tells the failures apart. base is set from the bound
 * port in serve, so contexts can only be built after it.
 */
package oracle.dbtools.conf.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * A configuration fetched as JSON from {@code config.url}, served by a small HTTP server on the
 * loopback interface.
 */
class RemoteConfigurationTest
{
    @BeforeAll
    static void serve() throws IOException
    {
        // Port 0 lets the system pick any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // The search link embeds base, so it can only be built once the port is known. {host} is
        // the template variable that mapHost fills.
        respond("/conf", 200, "{\"name\":\"central\",\"settings\":{\"jdbc.MaxConnectionReuseCount\":9,\"misc.defaultPage\":\"remote.html\"},"
                + "\"links\":[{\"rel\":\"search\",\"href\":\"" + base + "/pools?host={host}\",\"templated\":true}]}");
        respond("/broken", 500, "down");
        respond("/locked", 401, "who are you");
        respond("/garbage", 200, "not json");
        // All contexts are registered before the server starts, so no request can reach an
        // unregistered path.
        server.start();
    }

    @AfterAll
    static void stop()
    {
        // A delay of 0 stops the server at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    @Test
    void remoteSettingsAreInjected() throws Exception
    {
        // The map's misc.defaultPage wins over the remote value remote.html.
        ConfigurationContext conf = context("/conf", "misc.defaultPage", "override.html");
        assertEquals(ConfigurationContext.ConfigurationState.REMOTE, conf.state());
        try (ApplicationContext app = new ApplicationContext(conf, ApplicationContext.using(getClass().getClassLoader()))) {
            Services scope = app.services();
            // 9 comes from the JSON number in the remote settings.
            assertEquals(9, scope.acquire(Integer.class, DependencyConstraints.named("jdbc.MaxConnectionReuseCount")));
            assertEquals(URI.create(base + "/conf"), scope.acquire(URI.class, DependencyConstraints.named("conf-uri")));
            RemoteConfiguration remote = scope.acquire(RemoteConfiguration.class);
            assertEquals("override.html", remote.get("misc.defaultPage"));
            // mapHost expands {host} in the link's href. Only the suffix is checked, because the
            // port changes from run to run.
            assertTrue(remote.mapHost("example.com").toString().endsWith("/pools?host=example.com"), remote.mapHost("example.com").toString());
        }
    }

    @Test
    void unreadableRemoteConfigurationIsFatal()
    {
        // The class is compared exactly, so a subclass would not pass. The 500 status must appear
        // in the message.
        assertEquals(RemoteConfigurationException.class, failure("/broken").getClass());
        assertTrue(failure("/broken").getMessage().contains("500"));
        assertEquals(RemoteConfigurationAuthenticationException.class, failure("/locked").getClass());
        // A body that is not JSON fails while it is read, so only an IOException cause is
        // required.
        assertInstanceOf(IOException.class, failure("/garbage"));
    }

    private static Throwable failure(String path)
    {
        ConfigurationContext conf = context(path);
        // The remote configuration is fetched while the ApplicationContext is created, and the
        // failure arrives wrapped, so its cause is returned for the caller to check.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new ApplicationContext(conf, ApplicationContext.using(RemoteConfigurationTest.class.getClassLoader())));
        return e.getCause();
    }

    /**
     * overrides must come as key, value pairs, read two at a time.
     */
    private static ConfigurationContext context(String path, String... overrides)
    {
        try {
            // This is a mutable copy, because Map.of cannot take the overrides put into it.
            Map<String, String> props = new java.util.HashMap<>(Map.of("config.url", base + path));
            for (int i = 0; i < overrides.length; i += 2) {
                props.put(overrides[i], overrides[i + 1]);
            }
            return ConfigurationContext.builder().using("/rest", props).build();
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void respond(String path, int status, String body)
    {
        // Every request to the path gets the same status and body. The content length counts
        // bytes, not characters, so it is taken from the encoded array.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static String base;

    private static HttpServer server;
}
