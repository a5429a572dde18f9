package oracle.dbtools.common.version;

/**
 * The name and release of this program. The release is read from the {@code Implementation-Version}
 * of the jar or war manifest when there is one.
 */
public final class Version
{
    private Version(String productName, String productAbbreviation, String version)
    {
        this.productName = productName;
        this.productAbbreviation = productAbbreviation;
        this.version = version;
    }

    /**
     * A short lower case name, used in file and folder names.
     */
    public String getProductAbbreviation()
    {
        return productAbbreviation;
    }

    public String getProductName()
    {
        return productName;
    }

    /**
     * The release, for example {@code 1.0.0}.
     */
    public String getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return productName + " " + version;
    }

    /**
     * Called once, when INSTANCE is created during class initialization.
     */
    private static String release()
    {
        Package pkg = Version.class.getPackage();
        // getPackage can return null and the manifest entry may be absent; both, and an empty
        // entry, fall back to DEFAULT_RELEASE.
        String release = pkg == null ? null : pkg.getImplementationVersion();
        return release == null || release.isEmpty() ? DEFAULT_RELEASE : release;
    }

    private final String productAbbreviation;

    private final String productName;

    private final String version;

    /**
     * Used whenever no release can be read, for example when the classes are not run from a jar or
     * war.
     */
    private static final String DEFAULT_RELEASE = "1.0.0";

    /**
     * The version of this program.
     */
    public static final Version INSTANCE = new Version("Database REST Services", "dbrest", release());
}
