package oracle.dbtools.rest.resource.modules.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The static modules and privileges that belong to no API, listed in class path manifests. Each
 * {@value #MODULES_MANIFEST} resource lists the class path paths of module XML files, and each
 * {@value #PRIVILEGES_MANIFEST} resource those of privilege JSON files, one a line; blank lines and
 * lines starting with {@code #} are skipped.
 */
@Provides
@ApplicationScoped
public class StaticManifests
{
    @Inject
    StaticManifests(Log log)
    {
        // Only manifests visible to this class's loader are read.
        ClassLoader loader = StaticManifests.class.getClassLoader();
        this.modules = read(log, loader, MODULES_MANIFEST);
        this.privileges = read(log, loader, PRIVILEGES_MANIFEST);
    }

    /**
     * @return the class path paths of the static module XML files
     */
    public Iterable<String> modules()
    {
        return modules;
    }

    /**
     * @return the class path paths of the static privilege JSON files
     */
    public Iterable<String> privileges()
    {
        return privileges;
    }

    /**
     * @return the paths listed by every copy of the manifest the loader sees, each once, in order;
     *         a manifest that cannot be read is logged and skipped
     */
    public static List<String> read(Log log, ClassLoader loader, String manifest)
    {
        // The linked set drops a path listed again, in the same or another manifest, and keeps its
        // first position.
        Set<String> paths = new LinkedHashSet<>();
        try
        {
            // Every copy on the class path is returned (one per jar, for example), and all of them
            // are merged.
            Enumeration<URL> manifests = loader.getResources(manifest);
            while (manifests.hasMoreElements())
            {
                URL url = manifests.nextElement();
                // Read as UTF-8 whatever the platform default charset is.
                try (InputStream in = url.openStream();
                    BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
                {
                    String line;
                    while ((line = lines.readLine()) != null)
                    {
                        // Trimming comes before the "#" check, so indented comment lines are
                        // skipped too.
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#"))
                        {
                            paths.add(line);
                        }
                    }
                }
                catch (IOException e)
                {
                    // One unreadable manifest does not stop the others. Paths read from it before
                    // the failure stay in the set.
                    log.severe(e);
                }
            }
        }
        catch (IOException e)
        {
            // If the resources cannot be listed at all, the result is the paths gathered so far,
            // possibly none.
            log.severe(e);
        }
        // The paths are copied into an unmodifiable list so callers cannot change the shared
        // result.
        return Collections.unmodifiableList(new ArrayList<>(paths));
    }

    /**
     * Class path resource listing static module XML files.
     */
    public static final String MODULES_MANIFEST = "META-INF/oracle.dbtools.rest.resource.modules";

    /**
     * Class path resource listing static privilege JSON files.
     */
    public static final String PRIVILEGES_MANIFEST = "META-INF/oracle.dbtools.rest.resource.privileges";

    private final List<String> modules;
    private final List<String> privileges;
}
