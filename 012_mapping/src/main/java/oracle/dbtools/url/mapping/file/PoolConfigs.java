/*
 * Locates, reads and writes url-mapping.xml inside an optional configuration folder, converting
 * between XML and PoolMapping lists with JAXB. Without a folder the file is reported as absent and
 * its path is null. JAXB failures are rethrown as IOException so callers handle a single exception
 * type. The modification time it reports drives change detection in the file loader.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.bind.JAXBException;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class PoolConfigs {

    @Inject
    PoolConfigs(final Log log, @Optional @Named("conf-folder") final Path configurationFolder, final JAXBContexts xml)
    {
        this.log = log;
        this.configurationFolder = configurationFolder;
        this.xml = xml;
    }

    public boolean exists()
    {
        // when no configuration folder is set then the file does not exist
        if (configurationFolder == null)
        {
            return false;
        }

        return Files.exists(file());
    }

    public Path file()
    {
        // when no configuration folder is set then there can be no value
        if (configurationFolder == null)
        {
            return null;
        }
        final Path poolConfigFile = configurationFolder.resolve(POOL_CONFIG_FILE);
        return poolConfigFile;
    }

    /**
     * The reader passed in is not closed here; the caller owns it.
     */
    public List<PoolMapping> read(Reader stream) throws IOException {
        try {
            final PoolConfig mappings = xml.read(stream, PoolConfig.class, PoolMapping.class);
            return mappings.mappings();
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    public void write(final Iterable<PoolMapping> mappings) throws IOException
    {
        Writer stream = null;
        try
        {
            // Creates the folder first, so the writer can open the file inside it.
            if(!Files.exists(configurationFolder)) 
            {
                Files.mkdirs(configurationFolder);
            }
            stream = Files.writer(file());
            write(stream, mappings);
        }
        finally
        {
            // Runs even when writing fails; stream is still null if the failure came before the
            // writer was opened.
            Closeables.close(stream);
        }
    }

    long lastModified()
    {
        try
        {
            final Path file = file();
            // A missing file gives -1, which matches the loader's starting read time, so no
            // rebuild is triggered.
            return Files.exists(file) ? Files.lastModified(file) : -1L;
        }
        catch (IOException e)
        {
            log.warning(e);
            // On failure the current time is returned, which exceeds any earlier read time, so
            // callers treat the file as changed.
            return System.currentTimeMillis();
        }
    }

    List<PoolMapping> read() throws IOException {
        if (exists()) {
            // Try-with-resources closes the file reader after parsing, including when parsing
            // throws.
            try (Reader content = fileContent()) {
                return read(content);
            }
        } else {
            log.fine(POOL_CONFIG_FILE + " does not exist in: " + configurationFolder);
            // A missing file yields an empty mutable list rather than an error.
            return new ArrayList<>();
        }
    }

    void write(Writer stream, PoolMapping... mappings) throws IOException {
        write(stream, Iterables.iterable(mappings));
    }

    void write(Writer stream, Iterable<PoolMapping> mappings) throws IOException {
        try {
            final PoolConfig poolConfig = new PoolConfig(mappings);
            xml.write(stream, poolConfig, PoolConfig.class, PoolMapping.class);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    private Reader fileContent() throws IOException
    {
        return Files.reader(file());
    }

    public static final String POOL_CONFIG_FILE = "url-mapping.xml";
    private final Path configurationFolder;
    private final Log log;
    private final JAXBContexts xml;
}
