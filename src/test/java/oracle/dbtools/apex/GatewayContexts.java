package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDataSource;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.testing.ConfigurationFolder;

/**
 * Makes the per-request context of the PL/SQL gateway as {@link ModApex} makes it for a request it
 * serves, for a request made up with {@link HttpRequests} below {@code http://localhost/rest/default/}.
 */
public final class GatewayContexts
{
    private GatewayContexts()
    {
    }

    /**
     * A made up request to the gateway of the pool {@code default}.
     */
    public static HttpServletRequest request(String method, String path, InputStream body, String... headerPairs)
    {
        return HttpRequests.getInstance().request(method, BASE, path, body, headerPairs);
    }

    /**
     * The context of a request, with its response made up too.
     */
    public static ModApexContext context(HttpServletRequest request, Connection conn, Configuration conf) throws IOException
    {
        // The response is made for this request, so both belong to the same exchange.
        HttpServletResponse response = HttpRequests.getInstance().response(request);
        // Each context gets a new procedures cache, so validations from one test do not carry into
        // another.
        return new ModApexContext(Log.get(ModApex.class), null, request, response, conf, new ValidatedProceduresCache(100), conn);
    }

    /**
     * A connection to the Oracle emulator over an in-memory Derby database, as the pools make them.
     */
    public static Connection emulator(String database) throws SQLException
    {
        // The caller owns the returned connection and must close it, as FileUploadTest does in
        // stop().
        OracleEmulatorDataSource source = new OracleEmulatorDataSource();
        source.setURL(ConfigurationFolder.derbyURL(database));
        source.setUser("HR");
        source.setPassword("hr");
        return source.getConnection();
    }

    /**
     * The trailing slash keeps "default" as a directory, so the pool's paths go below it.
     */
    private static final URI BASE = URI.create("http://localhost/rest/default/");
}
