package oracle.dbtools.testing;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;

/**
 * Runs the program's own web application ({@code src/main/webapp/WEB-INF/web.xml}) in embedded Tomcat
 * 9 on a free port of the loopback interface, with {@code config.dir} set to a configuration folder,
 * and sends it HTTP requests. The classes come from the test class path.
 */
public final class WebApplication implements AutoCloseable
{
    /**
     * The context path the application is deployed under.
     */
    public static final String CONTEXT = "/rest";

    private WebApplication(Tomcat tomcat, int port)
    {
        this.tomcat = tomcat;
        this.port = port;
    }

    /**
     * Starts the web application over the given configuration folder.
     */
    public static WebApplication start(Path conf) throws LifecycleException, IOException
    {
        return start(conf, Map.of());
    }

    /**
     * Starts the web application over the given configuration folder, with servlet context
     * attributes set before its listeners run.
     */
    public static WebApplication start(Path conf, Map<String, Object> attributes) throws LifecycleException, IOException
    {
        return start(conf, attributes, null);
    }

    /**
     * Starts the web application over the given configuration folder, with the users of a
     * container realm, as {@code request.login} sees them.
     */
    public static WebApplication start(Path conf, Realm realm) throws LifecycleException, IOException
    {
        return start(conf, Map.of(), realm);
    }

    private static WebApplication start(Path conf, Map<String, Object> attributes, Realm realm) throws LifecycleException, IOException
    {
        // A JVM-wide property, so only one application can run at a time. close clears it.
        System.setProperty("config.dir", conf.toAbsolutePath().toString());
        Tomcat tomcat = new Tomcat();
        // Each start gets a new temporary base folder. It is not removed on close.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setHostname("localhost");
        // Port 0 asks for a free port. The real one is known only after start.
        tomcat.setPort(0);
        // Creates the default connector. Embedded Tomcat 9 opens no port without this call.
        tomcat.getConnector();
        Context context = tomcat.addContext(CONTEXT, new File("src/main/webapp").getAbsolutePath());
        // Without the redirect, a request for /rest is not redirected to /rest/.
        context.setMapperContextRootRedirectEnabled(false);
        if (realm != null)
        {
            context.setRealm(realm);
        }
        StandardJarScanner scanner = new StandardJarScanner();
        // Jars of the test class path, and Class-Path manifest entries, are not scanned.
        scanner.setScanClassPath(false);
        scanner.setScanManifest(false);
        context.setJarScanner(scanner);
        // ContextConfig reads WEB-INF/web.xml. Without it, the context has no servlets, filters or
        // listeners.
        context.addLifecycleListener(new org.apache.catalina.startup.ContextConfig());
        // Container initializers run before the listeners of web.xml, so the attributes are
        // already there when those listeners read them.
        context.addServletContainerInitializer((classes, servletContext) -> attributes.forEach(servletContext::setAttribute), null);
        tomcat.start();
        return new WebApplication(tomcat, tomcat.getConnector().getLocalPort());
    }

    /**
     * The program's application wide services, as the web application built them at start.
     */
    public Services services()
    {
        Context context = (Context) tomcat.getHost().findChild(CONTEXT);
        // The application stores this attribute at start. The cast fails when it is missing.
        return ((ApplicationContext) context.getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).services();
    }

    /**
     * @return the absolute URI of a path below the context path, e.g. {@code uri("default/emp/")}
     */
    public URI uri(String path)
    {
        // The path must not start with "/", or the URI holds "//". It is not encoded, so
        // characters that are illegal in a URI make URI.create throw.
        return URI.create("http://localhost:" + port + CONTEXT + "/" + path);
    }

    /**
     * A request builder for a path below the context path.
     */
    public HttpRequest.Builder request(String path)
    {
        return HttpRequest.newBuilder(uri(path));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException
    {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends a request, reading the response body with the given handler (e.g. as bytes).
     */
    public <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> body)
            throws IOException, InterruptedException
    {
        return CLIENT.send(request.build(), body);
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException
    {
        return send(request(path));
    }

    /**
     * @return the value of an HTTP Basic {@code Authorization} header
     */
    public static String basic(String user, String password)
    {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the description of the {@code Error-Reason} header of an error response, decoded,
     *         e.g. {@code The state property is required.}; empty when there is none
     */
    public static String reason(HttpResponse<?> response)
    {
        String header = response.headers().firstValue("Error-Reason").orElse("");
        int start = header.indexOf("''");
        // The description follows the first "''". Plus is turned into %2B first, since URLDecoder
        // would make it a space: "a+b%20c" gives "a+b c".
        return start < 0 ? "" : URLDecoder.decode(header.substring(start + 2).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws LifecycleException
    {
        // The property is cleared only after Tomcat has stopped.
        tomcat.stop();
        tomcat.destroy();
        System.clearProperty("config.dir");
    }

    /**
     * Redirects are never followed, so tests see 3xx answers themselves. One client serves all
     * applications.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private final Tomcat tomcat;
    private final int port;
}
