/*
 * Tags a database connection with details of the current HTTP request before each request is
 * dispatched. The connection is fetched once at construction from the optional
 * ResourceGeneratorConnections; when that is absent, the hook passes every request through
 * untouched. For each request, before reads the remote user, HTTP method, path info and ECID, and
 * setClientInfo writes them as truncated OCSID client info properties.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.Properties;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * Sets the jdbc client info (client identifier, action, module and ECID)
 * on the request's connection.
 */
@Provides(DispatchHook.class)
@Priority(2147483644)
public class JDBCClientInfoHook extends DispatchHookBase implements DispatchHook {
    
    /**
     * conn is taken here, not per request, so every request handled by this hook writes to that
     * same Connection.
     */
    @Inject
    JDBCClientInfoHook(ECIDs ecids, 
                       @Optional ResourceGeneratorConnections connections) {
        this.ecids = ecids;
        this.conn = connections == null ? null : connections.getConnection();
    }
    
    public HttpServletRequest before(Servlet servlet,
                                     HttpServletRequest request,
                                     HttpServletResponse response) 
    throws ServletResponseException, IOException {
        if (this.conn != null) {
            try {
                String clientIdentifier = request.getRemoteUser();
                String action = request.getMethod();
                String module = UriRequest.uriRequest(request).getPathInfo();
                ECID ecid = this.ecids.ecid(request);
                setClientInfo(conn, clientIdentifier, action, module, ecid);
            }
            catch (SQLException e) {
                // SQL failures while setting client info become an InternalServerException, so the
                // request fails instead of running without the tags.
                throw new InternalServerException(e);
            }
        }
        return request;
    }

    static void setClientInfo(Connection conn,
                    String clientIdentifier,
                    String action,
                    String module,
                    ECID ecid)
            throws SQLClientInfoException {
        // purgeClientInfo runs before the new properties are applied; setProperty skips nulls, so
        // props may hold fewer than four entries, e.g. only ACTION and MODULE for a request with
        // no remote user and no ECID.
        Connections.getInstance().purgeClientInfo(conn);
        Properties props = new Properties();
        setProperty(props, CLIENT_ID,   clientIdentifier,   CLIENT_ID_MAX_BYTES);
        setProperty(props, ACTION,      action,             ACTION_MAX_BYTES);
        setProperty(props, MODULE,      module,             MODULE_MAX_BYTES);
        setProperty(props, ECID,        ecid,               ECID_MAX_BYTES);
        conn.setClientInfo(props);
    }

    /**
     * Passes maxBytes to Text.truncate for each value; a null value adds no key at all rather than
     * an empty string.
     */
    private static void setProperty(Properties props, String name, CharSequence value, int maxBytes) {
        if (value != null) {
            String truncated = Text.truncate(value, maxBytes);
            props.setProperty(name, truncated);
        }
    }


    /**
     * Each key is paired with its own length limit: 32 for action, 64 for client id and ECID, 48
     * for module.
     */
    private static final String ACTION = "OCSID.ACTION";
    private static final int ACTION_MAX_BYTES = 32;

    private static final String CLIENT_ID = "OCSID.CLIENTID";
    private static final int CLIENT_ID_MAX_BYTES = 64;

    private static final String ECID = "OCSID.ECID";
    private static final int ECID_MAX_BYTES = 64;

    private static final String MODULE = "OCSID.MODULE";
    private static final int MODULE_MAX_BYTES = 48;
    
    private final Connection conn;
    
    private final ECIDs ecids;
}
