package oracle.dbtools.common.jdbc.provider;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Something that can open database connections of the {@link ConnectionSchemaType}s it supports.
 */
public interface HasConnection extends Closeable
{
    /**
     * Opens a normal connection.
     *
     * @return the connection
     * @throws SQLException if the connection cannot be opened
     */
    default Connection getConnection() throws SQLException
    {
        // Implementations only supply the typed overload. The no-argument form always asks for the
        // DEFAULT type.
        return getConnection(ConnectionSchemaType.DEFAULT);
    }

    /**
     * Opens a connection of the given type.
     *
     * @param userType the type of connection needed
     * @return the connection
     * @throws SQLException if the connection cannot be opened
     */
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;
}
