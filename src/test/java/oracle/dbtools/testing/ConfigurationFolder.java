package oracle.dbtools.testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.dbtools.auth.file.SSHA;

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
        // Each instance gets a fresh temporary folder, which is not deleted here.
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
        // The password is the schema name in lower case, the same one that sql connects with.
        return pool(pool, "jdbc.connectionFactory", "emulator", "db.customURL", derbyURL(database),
                    "db.username", schema, "db.password", schema.toLowerCase());
    }

    /**
     * Writes a pool over the emulator on an in-memory Derby database connected as
     * {@code ORDS_PUBLIC_USER}, in which {@code /<pool>/<alias>/} is mapped to a REST enabled
     * schema: creates the schema and the row of {@code ords_metadata.unified_pool_config} that the
     * schema mapping looks up. The schema's REST metadata views are absent, as on Derby they are.
     */
    public ConfigurationFolder restEnabledSchema(String pool, String database, String alias, String schema)
            throws IOException, SQLException
    {
        try (Connection connection = DriverManager.getConnection(derbyURL(database), "ORDS_PUBLIC_USER", "x");
             Statement statement = connection.createStatement())
        {
            // One table serves every REST enabled schema of a database. It is created only when
            // the first schema of that database is set up.
            if (!connection.getMetaData().getTables(null, "ORDS_METADATA", "UNIFIED_POOL_CONFIG", null).next())
            {
                statement.execute("create table ords_metadata.unified_pool_config (uri varchar(100), type varchar(20),"
                        + " workspace_identifier varchar(128), schema_type varchar(20), tenant_id decimal(20),"
                        + " enc_key varchar(64) for bit data, mac_key varchar(64) for bit data)");
            }
            // This fails if the schema already exists in the database, so each schema can be set
            // up only once per database name.
            statement.execute("create schema " + schema);
            // Only the columns that the schema mapping reads are filled in; the others stay null.
            try (PreparedStatement insert = connection.prepareStatement("insert into ords_metadata.unified_pool_config"
                    + " (uri, type, workspace_identifier, schema_type) values (?, 'BASE_PATH', ?, 'ORDS')"))
            {
                insert.setString(1, alias);
                insert.setString(2, schema);
                insert.executeUpdate();
            }
        }
        // The pool connects as ORDS_PUBLIC_USER and reaches the schema through the row inserted
        // above.
        return emulatorPool(pool, database, "ORDS_PUBLIC_USER");
    }

    /**
     * @return the URL of an in-memory Derby database, created when first used
     */
    public static String derbyURL(String database)
    {
        // In-memory Derby databases last as long as the JVM, so classes that use the same name
        // share tables and schemas.
        return "jdbc:derby:memory:" + database + ";create=true";
    }

    /**
     * Adds a user to the {@code credentials} file, its password hashed the way the program reads
     * it, e.g. {@code user("admin", "secret", "System Administrator")}.
     */
    public ConfigurationFolder user(String name, String password, String... roles) throws IOException
    {
        // Each user is one line of name;hash;roles, with roles joined by commas, e.g.
        // dev;<hash>;SQL Developer.
        String line = name + ";" + SSHA.encode(password.toCharArray()) + ";" + String.join(",", roles) + "\n";
        // The line is appended, so several calls add several users to the same file.
        Files.write(file("credentials"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        return this;
    }

    /**
     * Runs SQL statements on an in-memory Derby database (created when first used) as the given
     * schema, e.g. to create the tables that an {@link #emulatorPool} over that database serves.
     */
    public static void sql(String database, String schema, String... statements) throws SQLException
    {
        // Derby's default schema is the user name, so unqualified tables are created in that
        // schema.
        try (Connection connection = DriverManager.getConnection(derbyURL(database), schema, schema.toLowerCase());
             Statement statement = connection.createStatement())
        {
            for (String sql : statements)
            {
                // Statements run in order on one connection, and the first failure stops the rest.
                statement.execute(sql);
            }
        }
    }

    /**
     * Writes a Java properties XML file below the folder.
     */
    public ConfigurationFolder properties(String path, String... nameValues) throws IOException
    {
        Properties properties = new Properties();
        // Arguments come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < nameValues.length; i += 2)
        {
            properties.setProperty(nameValues[i], nameValues[i + 1]);
        }
        Path file = file(path);
        try (OutputStream out = Files.newOutputStream(file))
        {
            // This overwrites any earlier file at the same path, so calling settings twice keeps
            // only the last call's pairs.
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

    /**
     * Copies a class path resource, named from the class path root (e.g.
     * {@code /oracle/dbtools/http/numbers.xml}), to a file below the folder.
     */
    public ConfigurationFolder resource(String path, String resource) throws IOException
    {
        try (InputStream in = ConfigurationFolder.class.getResourceAsStream(resource))
        {
            // Any existing file at the path is replaced.
            Files.copy(in, file(path), StandardCopyOption.REPLACE_EXISTING);
        }
        return this;
    }

    private Path file(String path) throws IOException
    {
        Path file = root.resolve(path);
        // Parent folders are created, so nested paths such as jdbc/hr/pool.xml can be written in
        // one call.
        Files.createDirectories(file.getParent());
        return file;
    }

    private final Path root;
}
