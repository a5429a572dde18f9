package oracle.dbtools.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Reads and writes settings files. A file whose content starts with {@code <} is a
 * {@link Properties#loadFromXML(InputStream) properties XML} document (such as
 * {@code global/settings.xml}); any other file is read as a plain {@code .properties} file
 * (UTF-8). Files named {@code *.xml} are written as properties XML, others as plain properties.
 */
public final class ConfigFiles
{
    private ConfigFiles()
    {
    }

    /**
     * Adds the settings of the file to the properties.
     */
    public static void load(final Properties properties, final Path file) throws IOException
    {
        try (InputStream in = new BufferedInputStream(java.nio.file.Files.newInputStream(file)))
        {
            load(properties, in);
        }
    }

    /**
     * Adds the settings read from the stream to the properties; the stream is not closed.
     */
    public static void load(final Properties properties, final InputStream content) throws IOException
    {
        // Peeking at the first bytes needs mark/reset, so a stream without it is wrapped and no
        // bytes are lost.
        final InputStream in = content.markSupported() ? content : new BufferedInputStream(content);
        // reset() is only guaranteed if the look-ahead reads at most 64 bytes.
        in.mark(64);
        int first = in.read();
        // skip a byte order mark and leading white space
        while (first == 0xEF || first == 0xBB || first == 0xBF || (first >= 0 && Character.isWhitespace(first)))
        {
            first = in.read();
        }
        // Rewinds so that either parser reads from the very first byte.
        in.reset();
        if (first == '<')
        {
            // Parsing goes into a separate Properties first, so a failed parse adds nothing to the
            // caller's properties.
            final Properties xml = new Properties();
            // Shielded because loadFromXML closes the stream it reads, and this stream belongs to
            // the caller.
            xml.loadFromXML(StreamCopy.uncloseable(in));
            properties.putAll(xml);
        }
        else
        {
            // Otherwise Properties.load would read a UTF-8 byte order mark as part of the first
            // key.
            in.mark(3);
            if (in.read() != 0xEF || in.read() != 0xBB || in.read() != 0xBF)
            {
                in.reset();
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes the properties to the file, replacing it.
     */
    public static void save(final Properties properties, final Path file) throws IOException
    {
        try (OutputStream out = Files.outputStream(file))
        {
            final String name = file.getFileName() == null ? "" : file.getFileName().toString();
            if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".xml"))
            {
                storeXML(properties, out);
            }
            else
            {
                // store(Writer) writes characters unescaped, matching the UTF-8 reader in load.
                // store flushes the writer, so closing out afterwards loses nothing.
                properties.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
            }
        }
    }

    /**
     * The settings as a properties XML document.
     */
    public static InputStream toInputStream(final Configuration conf) throws IOException
    {
        final Properties properties = new SortedProperties();
        for (final String name : conf.propertyNames())
        {
            final String value = conf.get(name);
            // Properties cannot hold a null value, so settings without a value are left out.
            if (value != null)
            {
                properties.setProperty(name, value);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        storeXML(properties, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void storeXML(final Properties properties, final OutputStream out) throws IOException
    {
        final Properties sorted = properties instanceof SortedProperties ? properties : new SortedProperties(properties);
        sorted.storeToXML(out, null, StandardCharsets.UTF_8);
    }
}
