package oracle.dbtools.testing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Lays out a configuration folder in a temporary folder: {@code global/settings.xml},
 * {@code jdbc/<pool>/pool.xml}, {@code credentials} and any other file.
 */
public final class ConfigurationFolder
{
    private ConfigurationFolder(Path root)
    {
        this.root = root;
    }

    public static ConfigurationFolder create() throws IOException
    {
        return new ConfigurationFolder(Files.createTempDirectory("conf"));
    }

    public Path root()
    {
        return root;
    }

    /**
     * Writes {@code global/settings.xml} from name, value pairs.
     */
    public ConfigurationFolder settings(String... nameValues) throws IOException
    {
        return properties("global/settings.xml", nameValues);
    }

    /**
     * Writes {@code jdbc/<pool>/pool.xml} from name, value pairs.
     */
    public ConfigurationFolder pool(String pool, String... nameValues) throws IOException
    {
        return properties("jdbc/" + pool + "/pool.xml", nameValues);
    }

    /**
     * Writes a pool over the Oracle emulator on an in-memory Derby database of the given name,
     * connecting as the given schema.
     */
    public ConfigurationFolder emulatorPool(String pool, String database, String schema) throws IOException
    {
        return pool(pool, "jdbc.connectionFactory", "emulator", "db.customURL", derbyURL(database),
                    "db.username", schema, "db.password", schema.toLowerCase());
    }

    /**
     * @return the URL of an in-memory Derby database, created when first used
     */
    public static String derbyURL(String database)
    {
        return "jdbc:derby:memory:" + database + ";create=true";
    }

    /**
     * Writes a Java properties XML file below the folder.
     */
    public ConfigurationFolder properties(String path, String... nameValues) throws IOException
    {
        Properties properties = new Properties();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            properties.setProperty(nameValues[i], nameValues[i + 1]);
        }
        Path file = file(path);
        try (OutputStream out = Files.newOutputStream(file))
        {
            properties.storeToXML(out, null);
        }
        return this;
    }

    /**
     * Writes a text file below the folder.
     */
    public ConfigurationFolder write(String path, String text) throws IOException
    {
        Files.write(file(path), text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    private Path file(String path) throws IOException
    {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return file;
    }

    private final Path root;
}
