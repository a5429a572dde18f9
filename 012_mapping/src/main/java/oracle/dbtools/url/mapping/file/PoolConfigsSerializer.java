/*
 * Carries the URL mapping file in configuration exports and imports. An export adds the file to
 * the zip under its own name when it exists. An import goes through an updater that stores only
 * that file, parsing it and writing it back through PoolConfigs, and clears the URL mapping cache
 * when the update finishes.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.URLMappingCache;

@Provides
public class PoolConfigsSerializer implements ConfigurationSerializer {

    private final PoolConfigs poolConfigs;
    private final URLMappingCache urlMappingCache;

    @Inject
    public PoolConfigsSerializer(final URLMappingCache urlMappingCache, final PoolConfigs poolConfigs) {
        this.urlMappingCache = urlMappingCache;
        this.poolConfigs = poolConfigs;
    }

    @Override
    public void retrieveConfiguration(ZipBuilder zip) throws IOException {
        // Nothing is added when the file is absent.
        if (Files.exists(poolConfigs.file())) {
            try (InputStream urlMappings = Files.inputStream(poolConfigs.file())) {
                zip.addEntry(PoolConfigs.POOL_CONFIG_FILE, urlMappings);
            }
        }
    }

    private class PoolConfigsUpdater implements ConfigurationSerializer.Updater {

        @Override
        public void finish() {
            // Clears the cache once, after all resources of the update are stored, so later
            // requests use the new file.
            urlMappingCache.clear();
        }
        
        @Override
        public boolean storeConfigurationResource(String name, InputStream content) throws IOException {
            // The name is matched without regard to case, so "URL-MAPPING.XML" is accepted.
            if (PoolConfigs.POOL_CONFIG_FILE.equalsIgnoreCase(name)) {
                // Parsing comes before writing, so malformed XML throws before the existing file
                // is touched.
                Iterable<PoolMapping> mappings = poolConfigs.read(new InputStreamReader(content));
                poolConfigs.write(mappings); 
                return true;
            }
            // Returns false for any other name, meaning this updater did not store it.
            return false;
        }

        @Override
        public boolean removeConfigurationResource(String name) throws IOException {
            // Removal is never handled; the file is left in place.
            return false;
        }
    }

    @Override
    public Updater startUpdate() {
        return new PoolConfigsUpdater();
    }
}
