package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Identifies the database a connection leads to: its product name and version. Used to pick the
 * query written for that database among alternatives.
 */
public final class DefaultConnectionIdentifier
{
    private DefaultConnectionIdentifier(String productName, int majorVersion, int minorVersion)
    {
        this.productName = productName;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    /**
     * Reads the identity of the database from the connection's metadata. When the metadata cannot
     * be read the version is unknown (zero).
     *
     * @param conn the connection
     * @return its identifier
     */
    public static DefaultConnectionIdentifier createIdentifier(Connection conn)
    {
        String productName = null;
        int major = 0;
        int minor = 0;
        // A null connection gives a null product name and version 0.0.
        if (conn != null)
        {
            try
            {
                DatabaseMetaData metaData = conn.getMetaData();
                productName = metaData.getDatabaseProductName();
                major = metaData.getDatabaseMajorVersion();
                minor = metaData.getDatabaseMinorVersion();
            }
            catch (SQLException | RuntimeException e)
            {
                // an unknown database matches only queries without version bounds
            }
        }
        return new DefaultConnectionIdentifier(productName, major, minor);
    }

    /**
     * @return the database product name, or null if unknown
     */
    public String productName()
    {
        return productName;
    }

    /**
     * @return the major version of the database, zero if unknown
     */
    public int majorVersion()
    {
        return majorVersion;
    }

    /**
     * @return the minor version of the database, zero if unknown
     */
    public int minorVersion()
    {
        return minorVersion;
    }

    @Override
    public String toString()
    {
        // An unknown database prints as "null 0.0".
        return productName + " " + majorVersion + "." + minorVersion;
    }

    private final String productName;
    private final int majorVersion;
    private final int minorVersion;
}
