package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;

/**
 * Gives the connection a {@link DataType} was made for, so values of the type can be created on
 * it when they are bound.
 */
public interface DataTypeConnectionProvider
{
    /**
     * The connection.
     *
     * @return the connection, may be null when the type was made without one
     */
    Connection getDataTypeConnection();
}
