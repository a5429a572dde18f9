package oracle.dbtools.common.environment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.utils.Version;

/**
 * An Oracle home: a folder where Oracle software is installed, as laid out by the Oracle installer.
 * <ul>
 * <li>its name and whether it is read only come from {@code install/orabasetab} (lines
 * {@code <home>:<base>:<name>:<Y|N>:}); without that file the name is the folder name and it is
 * not read only;</li>
 * <li>its version comes from the {@code oracle.server} component of
 * {@code inventory/ContentsXML/comps.xml}, or else from the {@code product/<version>/} folder it
 * sits in;</li>
 * <li>it is a database home when it has {@code bin/dbca} or an {@code rdbms} folder;</li>
 * <li>its Oracle base home, where files such as {@code dbs/spfile*.ora} are written, is the home
 * itself, or {@code <base>/homes/<name>} for a read only home.</li>
 * </ul>
 */
public class OracleHome
{
    /**
     * @param oracleBase the Oracle base folder
     * @param path the home folder
     * @param isDefault whether it is the default home
     */
    public OracleHome(Path oracleBase, Path path, boolean isDefault)
    {
        this.oracleBase = oracleBase;
        this.path = path.toAbsolutePath().normalize();
        this.isDefault = isDefault;
        String[] entry = orabasetab(this.path);
        // An empty name field falls back to the folder name, e.g. "dbhome_1".
        this.name = entry != null && !entry[2].isEmpty() ? entry[2] : this.path.getFileName().toString();
        // Only "Y", in any case, marks a home read only. Anything else, or no file at all, means
        // writable.
        this.readOnlyHome = entry != null && "Y".equalsIgnoreCase(entry[3]);
        this.version = version(this.path);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identity is the normalized path alone. Name, version and the default flag are not
        // compared.
        return obj instanceof OracleHome && path.equals(((OracleHome) obj).path);
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    /**
     * Tells whether the home holds database software.
     */
    public boolean isDatabaseHome()
    {
        // Either a regular file bin/dbca or an rdbms folder is enough.
        return Files.isRegularFile(path.resolve("bin").resolve("dbca")) || Files.isDirectory(path.resolve("rdbms"));
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public boolean isReadOnlyHome()
    {
        return readOnlyHome;
    }

    public String name()
    {
        return name;
    }

    /**
     * Where the home's configuration and database files are written: the home itself, or
     * {@code <base>/homes/<name>} for a read only home.
     */
    public Path oracleBaseHome()
    {
        // A read-only home with a null base uses the home itself. Example: base /u01/app/oracle
        // and name h1 give /u01/app/oracle/homes/h1.
        if (readOnlyHome && oracleBase != null)
        {
            return oracleBase.resolve("homes").resolve(name);
        }
        return path;
    }

    /**
     * The home folder.
     */
    public Path path()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return "OracleHome [name=" + name + ", path=" + path + ", version=" + version + ", default=" + isDefault + ", readOnly=" + readOnlyHome + "]";
    }

    public Version version()
    {
        return version;
    }

    /**
     * The fields of the home's line of {@code install/orabasetab}, or null.
     */
    private static String[] orabasetab(Path home)
    {
        Path file = home.resolve("install").resolve("orabasetab");
        if (!Files.isRegularFile(file))
        {
            return null;
        }
        try
        {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : lines)
            {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#"))
                {
                    continue;
                }
                // The limit -1 keeps trailing empty fields. Without it, "a:b:c::" would split into
                // 3 fields and be skipped.
                String[] fields = text.split(":", -1);
                // The first line with four or more fields is used. Its home field is not compared
                // with this home.
                if (fields.length >= 4)
                {
                    return new String[] { fields[0], fields[1], fields[2].trim(), fields[3].trim() };
                }
            }
        }
        catch (IOException e)
        {
            // An unreadable file is treated as if it were absent.
            return null;
        }
        return null;
    }

    private static Version version(Path home)
    {
        Path comps = home.resolve("inventory").resolve("ContentsXML").resolve("comps.xml");
        if (Files.isRegularFile(comps))
        {
            try
            {
                String text = new String(Files.readAllBytes(comps), StandardCharsets.UTF_8);
                Matcher matcher = SERVER_COMPONENT.matcher(text);
                if (matcher.find())
                {
                    // If Version rejects the text with IllegalArgumentException, it is caught
                    // below and the folder name is tried.
                    return new Version(matcher.group(1));
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                // fall back to the folder name
            }
        }
        Path parent = home.getParent();
        if (parent != null && parent.getFileName() != null)
        {
            try
            {
                // Example: .../product/19.0.0/dbhome_1 gives "19.0.0". A name that Version rejects
                // falls through.
                return new Version(parent.getFileName().toString());
            }
            catch (IllegalArgumentException e)
            {
                // not a product/<version> layout
            }
        }
        // "0" is used when neither comps.xml nor the folder name gives a version.
        return new Version(UNKNOWN_VERSION);
    }

    private final boolean isDefault;

    private final String name;

    private final Path oracleBase;

    private final Path path;

    private final boolean readOnlyHome;

    private final Version version;

    /**
     * NAME must come before VER, both in double quotes. Only the first match is used.
     */
    private static final Pattern SERVER_COMPONENT = Pattern.compile("<COMP\\s+NAME=\"oracle\\.server\"\\s+VER=\"([0-9.]+)\"");

    private static final String UNKNOWN_VERSION = "0";
}
