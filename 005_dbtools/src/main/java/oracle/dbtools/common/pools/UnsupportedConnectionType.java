package oracle.dbtools.common.pools;

import java.sql.SQLException;

/**
 * Raised when an operation needs one kind of database ({@link ConnectionType}) but the connection
 * is to another kind.
 */
public class UnsupportedConnectionType extends SQLException
{
    public UnsupportedConnectionType(ConnectionType expected, ConnectionType actual, Throwable cause)
    {
        // Both kinds are named, as in "Expected a connection of type: ORACLE but the connection is
        // of type: OTHER". The statement's own error is kept as the cause.
        super("Expected a connection of type: " + expected + " but the connection is of type: " + actual, cause);
        this.expected = expected;
        this.actual = actual;
    }

    public ConnectionType actual()
    {
        return actual;
    }

    public ConnectionType expected()
    {
        return expected;
    }

    private final ConnectionType actual;

    private final ConnectionType expected;

    private static final long serialVersionUID = -4154061391924716315L;
}
