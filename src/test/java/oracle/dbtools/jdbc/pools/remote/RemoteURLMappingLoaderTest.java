/*
 * Runs a small HttpServer on the loopback interface that plays a remote configuration server, then
 * starts the application with config.url pointing at it. /conf gives the settings and a templated
 * search link. /mappings looks the host up in MAPPINGS and answers with its mapping JSON, or with
 * an empty 404. Tests send requests under different Host names and check both the status and the
 * log records. config.url is set before the application starts and cleared in stop.
 */
package oracle.dbtools.jdbc.pools.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.testing.CapturedLog;
import oracle.dbtools.testing.ConfigurationFolder;
import oracle.dbtools.testing.WebApplication;
import oracle.dbtools.url.mapping.db.targets.SchemaTargetsProvider;

/**
 * Requests mapped by host to the pools a remote configuration server describes: the program's
 * settings come from {@code config.url}, whose search link answers which pool serves a host. The
 * server runs on the loopback interface.
 */
class RemoteURLMappingLoaderTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        // The search link is a template; the application fills {host} with the host name of each
        // request.
        server.createContext("/conf", exchange -> answer(exchange, 200, "{\"name\":\"remote\",\"settings\":{\"debug.printDebugToScreen\":false},"
                + "\"links\":[{\"rel\":\"search\",\"href\":\"" + base + "/mappings?host={host}\",\"templated\":true}]}"));
        server.createContext("/mappings", exchange -> {
            // Strips the host= key from the query to leave the host name; a host with no entry
            // gets 404 with an empty body.
            String host = exchange.getRequestURI().getQuery().replace("host=", "");
            String mapping = MAPPINGS.get(host);
            answer(exchange, mapping == null ? 404 : 200, mapping == null ? "" : mapping);
        });
        server.start();
        // Both entries are in place before the application starts, so its lookups find them.
        MAPPINGS.put("localhost", mapping("localhost", "remote1", ConfigurationFolder.derbyURL("remoteMapping"), "HR", null));
        // This entry adds ;container=CDB$ROOT to the URL and names a container in the answer; the
        // tests expect a request to this host to end in 503.
        MAPPINGS.put("nopdb.test", mapping("nopdb.test", "remote2", ConfigurationFolder.derbyURL("remoteCdb") + ";container=CDB$ROOT",
                "ORDS_PUBLIC_USER", "NOPE"));
        // The application reads its settings from the server, and no settings are written to the
        // local folder.
        System.setProperty("config.url", base + "/conf");
        app = WebApplication.start(ConfigurationFolder.create().root());
    }

    @AfterAll
    static void stop() throws Exception
    {
        System.clearProperty("config.url");
        server.stop(0);
        app.close();
    }

    @Test
    void hostIsMappedToTheRemotePool() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.FINE))
        {
            app.get("nothing/");
            assertTrue(log.count("mapped request using: localhost/* to: remote1") > 0, String.join("\n", log.messages()));
        }
    }

    @Test
    void hostTheServerDoesNotKnowIsNotMapped() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.WARNING))
        {
            // The expected status line has no reason phrase after 404, and a warning must name the
            // unknown host.
            assertEquals("HTTP/1.1 404 ", statusLine("unknown.test", "nothing/"));
            assertTrue(log.count("map a host name that was not found: unknown.test") > 0, String.join("\n", log.messages()));
        }
    }

    @Test
    void containerThatDoesNotExistIsUnavailable() throws Exception
    {
        try (CapturedLog log = CapturedLog.open(Level.FINE))
        {
            assertEquals("HTTP/1.1 503 ", statusLine("nopdb.test", "nothing/"));
            // The failed schema lookup must be logged at FINE and never at WARNING.
            assertTrue(schemaLookupFailures(log, Level.FINE) > 0, String.join("\n", log.messages()));
            assertEquals(0, schemaLookupFailures(log, Level.WARNING), String.join("\n", log.messages()));
        }
    }

    /**
     * @return the records of the given level about a failed schema lookup
     */
    private static long schemaLookupFailures(CapturedLog log, Level level)
    {
        // A record counts when it has exactly that level, carries a throwable, and has any stack
        // frame whose class name starts with SchemaTargetsProvider's name.
        return log.records().stream().filter(record -> record.getLevel().equals(level) && record.getThrown() != null
                && Arrays.stream(record.getThrown().getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(SchemaTargetsProvider.class.getName())))
                .count();
    }

    /**
     * Sends a GET request with the given {@code Host} header, which the HTTP client does not let
     * set, and gives the status line of the response.
     */
    private static String statusLine(String host, String path) throws IOException
    {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), app.uri(path).getPort()))
        {
            // Connection: close lets the server end the stream after its answer; only the first
            // line is read.
            String request = "GET " + app.uri(path).getPath() + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    /**
     * @return the answer of the server for a host mapped to a pool over the emulator
     */
    private static String mapping(String host, String pool, String url, String user, String container)
    {
        // The password is x, and the container field is added only when container is not null.
        return "{\"database\":{\"pool\":{\"name\":\"" + pool + "\",\"settings\":{\"jdbc.connectionFactory\":\"emulator\",\"db.customURL\":\"" + url
                + "\",\"db.username\":\"" + user + "\",\"db.password\":\"x\"}}" + (container == null ? "" : ",\"container\":\"" + container + "\"")
                + "},\"mappingRule\":{\"type\":\"host\",\"value\":\"" + host + "\"}}";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // An empty body is sent with length -1, which HttpServer takes as no body at all.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * A concurrent map, since start writes it while the server's handlers read it on the server's
     * own thread.
     */
    private static final Map<String, String> MAPPINGS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static WebApplication app;
}
