package oracle.dbtools.rest.versioning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
        for (final String path : paths(log, loader))
        {
            try (InputStream in = loader.getResourceAsStream(path))
            {
                if (in == null)
                {
                    log.warning("The API description " + path + " is not on the class path");
                    continue;
                }
                final APIDescription api = APIDescriptionImpl.read(in);
                if (conf != null && !api.isEnabled(conf))
                {
                    log.fine("The API " + api.name() + " is not enabled");
                    continue;
                }
                named.put(api.name(), api);
                based.put(api.basePath(), api);
            }
            catch (final IOException | RuntimeException e)
            {
                log.severe("Cannot read the API description " + path + ": " + e);
            }
        }
        this.byName = Collections.unmodifiableMap(named);
        this.byBasePath = Collections.unmodifiableMap(based);
    }

    @Override
    public APIDescription api(final String name)
    {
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

    private static Set<String> paths(final Log log, final ClassLoader loader)
    {
        final Set<String> paths = new LinkedHashSet<>();
        try
        {
            final Enumeration<URL> manifests = loader.getResources(MANIFEST);
            while (manifests.hasMoreElements())
            {
                try (BufferedReader lines = new BufferedReader(
                        new InputStreamReader(manifests.nextElement().openStream(), StandardCharsets.UTF_8)))
                {
                    String line;
                    while ((line = lines.readLine()) != null)
                    {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#"))
                        {
                            paths.add(line);
                        }
                    }
                }
            }
        }
        catch (final IOException e)
        {
            log.severe(e);
        }
        return paths;
    }
}
