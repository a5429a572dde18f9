package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * The kind of database behind a JDBC connection: a real Oracle database, the Oracle emulator (an
 * Oracle look-alike over another database), or some other database.
 */
public enum ConnectionType
{
    EMULATOR, ORACLE, OTHER;

    /**
     * Tells whether the connection is of this kind.
     */
    public boolean matches(Connection conn)
    {
        return this == type(conn);
    }

    /**
     * Tells whether connections of this kind can act as another schema through a proxy session:
     * Oracle connections and the emulator can, other databases cannot.
     */
    public boolean supportsSchemaProxy()
    {
        return this != OTHER;
    }

    /**
     * Throws {@link UnsupportedConnectionType} when the connection is not of this kind, so that
     * the failure of a statement meant for this kind of database can be reported as such.
     *
     * @param conn the connection the statement ran on
     * @param cause the error the statement raised
     */
    public void verify(Connection conn, SQLException cause) throws UnsupportedConnectionType
    {
        ConnectionType actual = type(conn);
        if (this != actual)
        {
            throw new UnsupportedConnectionType(this, actual, cause);
        }
    }

    /**
     * The kind of database behind the connection; OTHER when it cannot be told.
     */
    public static ConnectionType type(Connection conn)
    {
        // A null connection counts as OTHER, so verify passes on null only for OTHER.
        if (conn == null)
        {
            return OTHER;
        }
        try
        {
            DatabaseMetaData metaData = conn.getMetaData();
            String product = metaData == null ? null : metaData.getDatabaseProductName();
            // The product name decides first: any name that starts with "oracle", ignoring case,
            // is a real Oracle database.
            if (product != null && product.toLowerCase().startsWith("oracle"))
            {
                return ORACLE;
            }
            // A connection that implements or wraps OracleConnection but reports another product
            // name is taken to be the emulator.
            if (conn instanceof OracleConnection || conn.isWrapperFor(OracleConnection.class))
            {
                return EMULATOR;
            }
        }
        catch (SQLException | RuntimeException e)
        {
            // If the metadata or the wrapper check fails, the kind is treated as unknown and no
            // error is raised.
            return OTHER;
        }
        return OTHER;
    }
}
