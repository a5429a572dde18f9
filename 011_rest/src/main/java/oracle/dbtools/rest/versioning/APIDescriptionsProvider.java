package oracle.dbtools.rest.versioning;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.StaticManifests;

/**
 * The versioned APIs the program ships. Each API is described by a JSON document on the class
 * path (read by {@link APIDescriptionImpl}); the documents are listed, one class path resource a
 * line, in every {@link #MANIFEST} resource. An API whose description names an enabling setting
 * is left out unless that setting is true.
 */
@Provides
@ApplicationScoped
public class APIDescriptionsProvider implements APIDescriptions
{
    /**
     * The class path resource listing the API description documents.
     */
    public static final String MANIFEST = "META-INF/oracle.dbtools.http.versioning.APIDescriptions";

    private final Map<String, APIDescription> byBasePath;

    private final Map<String, APIDescription> byName;

    @Inject
    APIDescriptionsProvider(final Log log, @Optional final Configuration conf)
    {
        final Map<String, APIDescription> named = new LinkedHashMap<>();
        final Map<String, APIDescription> based = new LinkedHashMap<>();
        final ClassLoader loader = APIDescriptionsProvider.class.getClassLoader();
        for (final String path : StaticManifests.read(log, loader, MANIFEST))
        {
            // Each listed resource is handled on its own. A missing one only gets a warning, and a
            // read or parse failure is logged and skipped, so one bad description does not stop
            // the others from loading.
            try (InputStream in = loader.getResourceAsStream(path))
            {
                if (in == null)
                {
                    log.warning("The API description " + path + " is not on the class path");
                    continue;
                }
                final APIDescription api = APIDescriptionImpl.read(in);
                // Without a configuration the enabling setting cannot be checked, so every API
                // read is kept.
                if (conf != null && !api.isEnabled(conf))
                {
                    log.fine("The API " + api.name() + " is not enabled");
                    continue;
                }
                // A later description with the same name or base path replaces the earlier one in
                // that map only, so the two maps can then disagree.
                named.put(api.name(), api);
                based.put(api.basePath(), api);
            }
            catch (final IOException | RuntimeException e)
            {
                log.severe("Cannot read the API description " + path + ": " + e);
            }
        }
        // Built once here. Both views are read-only and keep the order in which keys were first
        // added.
        this.byName = Collections.unmodifiableMap(named);
        this.byBasePath = Collections.unmodifiableMap(based);
    }

    @Override
    public APIDescription api(final String name)
    {
        // Null for an unknown name, or for an API left out because it is not enabled.
        return this.byName.get(name);
    }

    @Override
    public Map<String, APIDescription> basePathMap()
    {
        return this.byBasePath;
    }

    @Override
    public Set<String> names()
    {
        return this.byName.keySet();
    }

    @Override
    public String toString()
    {
        return "APIDescriptions " + this.byName.keySet();
    }
}
