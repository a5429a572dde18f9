/*
 * Servlet listener that builds the application's service scope when the web application starts and
 * tears it down when it stops. On start it applies the class-loader counter-measures and registers
 * the context path and ServletContext as services. It then builds a configuration context from the
 * servlet context, the system properties and an optional wallet attribute, defaults the
 * resource-template setting, constructs an ApplicationContext and stores it as a ServletContext
 * attribute. On stop it closes that stored context and then runs the teardown counter-measures. A
 * volatile flag links the two callbacks, so teardown only runs once initialisation has been
 * attempted.
 */
package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class WebApplicationEntryPoint implements ServletContextListener {
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        final ServletContext ctx = sce.getServletContext();
        final Log log = FallbackLog.log();
        // Also true when initialisation failed part-way, because the flag is set before any work;
        // the attribute may then never have been stored.
        if (initialized) {
            try {
                final ApplicationContext app = (ApplicationContext) ctx
                        .getAttribute(ApplicationContext.APPLICATION_CONTEXT);
                Closeables.close(app);
                PermGenLeaks.teardown();
            } catch (final RuntimeException e) {
                log.warning(e);
                throw e;
            }
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        final ServletContext ctx = sce.getServletContext();
        final Log log = FallbackLog.log();
        // The flag is set before any work, so a second call on the same listener instance is
        // ignored even if the first one threw.
        if (!initialized) {
            initialized = true;
            PermGenLeaks.setup();
            try {
                // Resolve the context path of the web application.
                final ContextPath contextPath = ContextPaths.instance()
                        .contextPath(ctx);

                // Construct a services scope builder for binding the services that are associated
                // with the web application.
                final Services.Builder scope = ApplicationContext.using(ctx);

                // Register the context path and the servlet context of the web application.
                scope.set(ContextPath.class, contextPath, DependencyConstraints.NO_CONSTRAINTS);
                // Registered before the ApplicationContext is built, so life-cycle services
                // started by its constructor can already acquire them.
                scope.set(ServletContext.class, ctx, DependencyConstraints.NO_CONSTRAINTS);

                // Determine if a wallet will be used to back the configuration data source.
                final Wallet wallet = (Wallet) ctx.getAttribute("config.wallet");

                // Build the configuration context for this particular configuration scope.
                final Properties properties = System.getProperties();
                // Reading the global settings here can throw IOException, which the catch below
                // wraps in IllegalStateException.
                final ConfigurationContext conf = enableResourceTemplates(ConfigurationContext
                        .builder() //
                        .wallet(wallet) //
                        .using(ctx, properties) //
                        .build());

                // Instantiate the application context for the web application's services.
                final ApplicationContext app = new ApplicationContext(conf, scope);

                // Associate the created application context with the ServletContext.
                ctx.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);

                final String serverInfo = ctx.getServerInfo();
                final StringBuilder msg = new StringBuilder();
                final String productName = Version.INSTANCE.getProductName();
                msg.append(productName).append(" initialized").append('\n');
                msg.append(productName).append(" version : ").append(Version.INSTANCE.getVersion())
                        .append('\n');
                msg.append(productName).append(" server info: ").append(serverInfo).append('\n');
                if (log.isLoggable(Log.INFO)) {
                    log.info(msg.toString());
                }
            } catch (final RuntimeException e) {
                // Log and rethrow rather than swallowing the exception.
                log.severe(e);
                // Logged before rethrowing, so the failure shows in the application's log and also
                // reaches the container.
                throw e;
            } catch (final IOException e) {
                log.severe(e);
                throw new IllegalStateException(e);
            }
        }
    }

    private ConfigurationContext enableResourceTemplates(ConfigurationContext conf)
            throws IOException {
        final Configuration settings = conf.globalSettings();
        final String existing = settings.get("resource.templates.enabled");
        // Only fills in a default, so an explicit value, even "false", is kept; a remote
        // configuration defaults to "false" and any other configuration defaults to "true".
        if (existing == null) {
            conf = conf
                    .modify()
                    .override(
                            "resource.templates.enabled",
                            settings instanceof RemoteConfiguration ? "false" : "true")
                    .build();
        }
        return conf;
    }

    /**
     * volatile because the container may call the two callbacks from different threads.
     */
    private volatile boolean initialized = false;
}
