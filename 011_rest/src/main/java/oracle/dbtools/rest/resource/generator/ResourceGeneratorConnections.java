package oracle.dbtools.rest.resource.generator;

import java.sql.Connection;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Gives the database session the resource generators of the current request run in, for the
 * features that work on the session itself: tagging it with the client's identity (client info)
 * and the PL/SQL web agent.
 */
@Provides
public class ResourceGeneratorConnections
{
    @Inject
    public ResourceGeneratorConnections(Connection conn)
    {
        // The connection is kept as given; nothing here opens or closes it, so whoever supplied it
        // must close it.
        this.conn = conn;
    }

    /**
     * @return the connection of the current request
     */
    public Connection getConnection()
    {
        return conn;
    }

    private final Connection conn;
}
