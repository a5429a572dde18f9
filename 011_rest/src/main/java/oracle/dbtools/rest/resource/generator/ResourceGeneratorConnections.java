package oracle.dbtools.rest.resource.generator;

import java.sql.Connection;

import javax.inject.Inject;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Gives the database session the resource generators of the current request run in, for the
 * features that work on the session itself: tagging it with the client's identity (client info)
 * and the PL/SQL web agent. These are features of the vendor's database; on any other database
 * (the emulator included, whose client info is not settable) there is no such session and
 * {@link #getConnection()} gives null.
 */
@Provides
public class ResourceGeneratorConnections
{
    @Inject
    public ResourceGeneratorConnections(Connection conn)
    {
        this.conn = ConnectionType.ORACLE.matches(conn) ? conn : null;
    }

    /**
     * @return the connection of the current request when it leads to the vendor's database, else
     *         null
     */
    public Connection getConnection()
    {
        return conn;
    }

    private final Connection conn;
}
