package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.servlet.ServletContext;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * {@link ApplicationContext} encapsulates object dependencies and life cycle for a particular
 * scope like (for example) a web server application or a command-line invocation of the product.
 */
public class ApplicationContext implements Closeable {

    /**
     * The {@code ServletContext} attribute name under which the {@link ApplicationContext} is
     * stored.
     */
    public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    /**
     * A {@code ServletContext} attribute used to inject classes into the
     * {@code ApplicationContext}. This value is used to configure the loader for the
     * {@code ApplicationContext} when it is acquired with {@link #using(ServletContext)}. If this
     * attribute is set on the {@code ServletContext} (the value should contain
     * {@code Iterable<Class>}), then only the matching {@code Services}, if any, are injected
     * explicitly.
     */
    public static final String INJECTABLE_SERVICES = "application.context.injectable.services";

    /**
     * Creates a new {@link ApplicationContext} from the given configuration context and services.
     *
     * @param configurationContext aids in referencing user configuration data
     * @param services {@link Services.Builder} builder for building the {@link ApplicationContext}
     */
    public ApplicationContext(ConfigurationContext configurationContext, Services.Builder services) {
        // Java evaluates the arguments left to right, so the global settings are read first. A
        // remote read failure therefore throws before the services builder gets the folder, URI or
        // wallet bindings.
        this(conf(FallbackLog.log(), configurationContext), withConfigurationContext(configurationContext, services));
    }

    /**
     * The Locale and LocalePreference defaults are set before the configuration settings are
     * injected, so they are already in the builder that inject receives.
     */
    private ApplicationContext(Configuration conf, Services.Builder services) {
        final Log log = FallbackLog.log();

        // Apply the settings injected from the configuration.
        final ConfigurationSettings settings = new ConfigurationSettings(log, conf);

        // Provide a default locale and locale preference.
        services.set(Locale.class, Locale.getDefault(), DependencyConstraints.NO_CONSTRAINTS);
        services.set(LocalePreference.class, oracle.dbtools.common.locale.LocalePreference.DEFAULT,
                DependencyConstraints.NO_CONSTRAINTS);

        // Inject the configuration setting values into the services.
        final Services.Builder withConfigurationSettingValues = settings.inject(services);

        // We can then build the application services instance.
        this.services = withConfigurationSettingValues.build("Application Scope");

        // Now that all the services have been built, start up those that have a life cycle.
        final Iterable<ApplicationLifeCycle> hasLifeCycles =
                this.services.acquireAll(ApplicationLifeCycle.class, DependencyConstraints.ANY_CONSTRAINTS);
        // Life cycles start in the order acquireAll returns them. An exception from startup
        // propagates out of the constructor.
        for (final ApplicationLifeCycle hasLifeCycle : hasLifeCycles) {
            hasLifeCycle.startup(this);
        }
    }

    @Override
    public void close() throws IOException {
        // Shutdown the facilities in the reverse order they were started --- this imposes a LIFO
        // shutdown order rather than FIFO.
        final List<ApplicationLifeCycle> all = new ArrayList<>();
        // This relies on acquireAll returning the same instances in the same order as at startup,
        // so that reversing the list reverses the startup order.
        final Iterable<ApplicationLifeCycle> hasLifeCycles =
                services.acquireAll(ApplicationLifeCycle.class, DependencyConstraints.ANY_CONSTRAINTS);
        Iterables.add(all, hasLifeCycles);
        // listIterator(size) begins after the last element, so previous() walks backwards. For
        // example, if A, B and C were started, they are shut down as C, B, A.
        for (final ListIterator<ApplicationLifeCycle> iter = all.listIterator(all.size());
                iter.hasPrevious();) {
            final ApplicationLifeCycle hasLifeCycle = iter.previous();
            hasLifeCycle.shutdown(this);
        }

        // Finally, close the services.
        services.close();
    }

    /**
     * Acquires the services that have been instrumented within the scope of the
     * {@link ApplicationContext}.
     *
     * @return the {@link Services} that have been injected into the {@link ApplicationContext}
     */
    public Services services() {
        return services;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ApplicationContext [services=");
        builder.append(services);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Provides a {@link Services.Builder} for instantiating the services that are loadable by the
     * given ClassLoader {@code classLoader}.
     *
     * @return a {@link Services.Builder} that holds the loadable service providers for that
     * ClassLoader
     */
    public static Services.Builder using(ClassLoader classLoader) {
        final Services.Builder services = Services.builder();
        services.load(classLoader);
        return services;
    }

    /**
     * Provides a {@link Services.Builder} for instantiating the services that are loadable in the
     * scope of the {@code ServletContext}.
     *
     * @return a {@link Services.Builder} that holds the loadable service providers
     */
    @SuppressWarnings("unchecked")
    public static Services.Builder using(ServletContext context) {
        // Erasure means the cast checks only that the value is an Iterable. A wrong element type
        // fails later, when the classes are used.
        final Iterable<Class<?>> explicitServices =
                (Iterable<Class<?>>) context.getAttribute(INJECTABLE_SERVICES);
        if (explicitServices == null) {
            // No explicit services, so load those visible to the web application's ClassLoader.
            return using(context.getClassLoader());
        } else {
            return using(explicitServices);
        }
    }

    private static Services.Builder using(Iterable<Class<?>> services) {
        return Services.builder().add(services);
    }

    /**
     * A failed read is fatal only for a REMOTE configuration, where it is wrapped in
     * IllegalStateException. Any other state logs the error and continues with an empty
     * configuration.
     */
    private static Configuration conf(Log log, ConfigurationContext configurationContext) {
        Configuration conf;
        try {
            conf = configurationContext.globalSettings();
        } catch (IOException e) {
            switch (configurationContext.state()) {
            case REMOTE:
                throw new IllegalStateException(e);

            default:
                // For any non-remote configuration we are okay continuing with an empty
                // Configuration.
                log.severe(e);
                conf = ConfigurationMap.empty();
                break;
            }
        }

        return conf;
    }

    /**
     * A null context or builder leaves the builder untouched and returns it as given. The folder
     * and URI are bound under distinct names, so consumers must ask with the matching constraint.
     * The wallet is bound unnamed, and only when one is present.
     */
    private static Services.Builder withConfigurationContext(
            ConfigurationContext configurationContext, Services.Builder services) {
        if (configurationContext != null && services != null) {
            switch (configurationContext.state()) {
            case REMOTE:
                final URI configurationURI = configurationContext.uri();
                services.set(URI.class, configurationURI, NAMED_CONFIGURATION_URI);
                break;

            case LOCAL:
                final Path configurationFolder = configurationContext.folder();
                services.set(Path.class, configurationFolder, NAMED_CONFIGURATION_FOLDER);
                break;

            default:
                // Nothing further to inject for other configuration states.
                break;
            }
            final Wallet wallet = configurationContext.wallet();
            if (wallet != null) {
                services.set(Wallet.class, wallet);
            }
        }
        return services;
    }

    /**
     * This is package-visible, unlike the URI constraint. Lookups of the configuration folder must
     * use this same name.
     */
    static final DependencyConstraints NAMED_CONFIGURATION_FOLDER =
            DependencyConstraints.builder().named("conf-folder").build();

    private static final DependencyConstraints NAMED_CONFIGURATION_URI =
            DependencyConstraints.builder().named("conf-uri").build();

    private final Services services;

    /**
     * This path bypasses the configuration context, so no folder, URI or wallet is bound. services
     * must be set before build(), because the constructor calls set on it directly.
     */
    public static class Builder {
        private Configuration conf;
        private Services.Builder services;

        public ApplicationContext build() {
            return new ApplicationContext(conf, services);
        }

        public Builder conf(Configuration conf) {
            this.conf = conf;
            return this;
        }

        public Builder services(Services.Builder services) {
            this.services = services;
            return this;
        }
    }
}
