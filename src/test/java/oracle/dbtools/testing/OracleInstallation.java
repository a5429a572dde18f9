package oracle.dbtools.testing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import oracle.dbtools.common.environment.EnvironmentSettings;

/**
 * Lays out a small Oracle installation in a temporary folder, as the database API reads it: an
 * Oracle base with one database home, {@code <base>/product/19.0.0/dbhome_1}, named in its
 * {@code install/orabasetab} and holding the stand-in {@code bin/dbca} ({@code stubs/bin/dbca}).
 */
public final class OracleInstallation
{
    private OracleInstallation(Path base, Path home)
    {
        this.base = base;
        this.home = home;
    }

    public static OracleInstallation create() throws IOException
    {
        // Resolved to the real path, so base and home, and every text built from them, hold no
        // symbolic link of the temporary folder.
        Path base = Files.createTempDirectory("oracle").toRealPath();
        Path home = base.resolve("product/19.0.0/dbhome_1");
        OracleInstallation installation = new OracleInstallation(base, home);
        // Written through write, so it lies below the home, at <home>/install/orabasetab, as one
        // line of home, base, home name and N, separated by colons.
        installation.write("install/orabasetab", home + ":" + base + ":dbhome_1:N:\n");
        Path dbca = home.resolve("bin/dbca");
        Files.createDirectories(dbca.getParent());
        // Relative to the working directory, so the tests must run from the project folder.
        Files.copy(Paths.get("stubs/bin/dbca"), dbca);
        // Throws UnsupportedOperationException on a file system without POSIX attributes.
        Files.setPosixFilePermissions(dbca, PosixFilePermissions.fromString("rwxr-xr-x"));
        return installation;
    }

    public Path base()
    {
        return base;
    }

    public Path home()
    {
        return home;
    }

    /**
     * The settings that point the program at this installation, as name, value pairs for
     * {@link ConfigurationFolder#settings}.
     */
    public String[] settings()
    {
        return new String[] { EnvironmentSettings.ORACLE_BASE, base.toString(), EnvironmentSettings.ORACLE_HOME, home.toString() };
    }

    /**
     * Writes a text file below the home, e.g. {@code dbs/spfileORCL.ora}.
     */
    public OracleInstallation write(String path, String text) throws IOException
    {
        // Relative to the home, not to the base.
        Path file = home.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    private final Path base;
    private final Path home;
}
