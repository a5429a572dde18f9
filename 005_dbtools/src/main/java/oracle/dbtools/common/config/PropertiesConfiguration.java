package oracle.dbtools.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.conf.ConfigurationBase;

/**
 * A configuration read from a Java properties document, in XML or plain form.
 */
public class PropertiesConfiguration extends ConfigurationBase
{
    /**
     * Reads the configuration; the stream is read to its end and closed.
     *
     * @param in the document
     * @throws IOException if it cannot be read
     */
    public PropertiesConfiguration(final InputStream in) throws IOException
    {
        if (in == null)
        {
            // A null stream is reported as an IOException, so callers handle one kind of failure.
            throw new IOException("No properties document to read");
        }
        // Try-with-resources closes the stream even when loading fails.
        try (InputStream content = in)
        {
            ConfigFiles.load(properties, content);
        }
        // Names are sorted once and never change. stringPropertyNames lists only entries whose key
        // and value are both strings.
        this.names = Collections.unmodifiableSet(new TreeSet<>(properties.stringPropertyNames()));
    }

    @Override
    public String get(final String name)
    {
        return properties.getProperty(name);
    }

    @Override
    public Iterable<String> propertyNames()
    {
        return names;
    }

    private final Set<String> names;
    private final Properties properties = new Properties();
}
