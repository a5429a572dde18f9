// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database connection with the vendor's extensions that this project uses: proxy sessions (a
 * session that runs as another schema over the same physical connection) and collection binds.
 */
public interface OracleConnection extends Connection
{
    /**
     * Flag for {@link #close(int)}: end only the proxy session, keeping the physical connection.
     */
    int PROXY_SESSION = 1;

    /**
     * Proxy type for {@link #openProxySession(int, Properties)}: the proxy user is named by
     * {@link #PROXY_USER_NAME}.
     */
    int PROXYTYPE_USER_NAME = 1;

    /**
     * Property naming the schema to proxy to.
     */
    String PROXY_USER_NAME = "PROXY_USER_NAME";

    /**
     * Ends part of the session: with {@link #PROXY_SESSION}, the proxy session only.
     * @param opt what to close
     * @throws SQLException if the session cannot be closed
     */
    void close(int opt) throws SQLException;

    /**
     * Creates a collection of a named database type holding the given elements.
     * @param arrayTypeName the database type name, for example {@code SYS.OWA.VC_ARR}
     * @param elements an array, or a map from 1-based index to element
     * @return the collection, ready to bind
     * @throws SQLException if the type is not known to the database
     */
    Array createOracleArray(String arrayTypeName, Object elements) throws SQLException;

    /**
     * @return true while a proxy session opened by {@link #openProxySession(int, Properties)} is
     *         active
     */
    boolean isProxySession();

    /**
     * Opens a proxy session: the connection then runs as the schema named in the properties.
     * @param type how the properties name the proxy user, {@link #PROXYTYPE_USER_NAME}
     * @param prop the properties, {@link #PROXY_USER_NAME} giving the schema
     * @throws SQLException if the proxy session cannot be opened
     */
    void openProxySession(int type, Properties prop) throws SQLException;
}
