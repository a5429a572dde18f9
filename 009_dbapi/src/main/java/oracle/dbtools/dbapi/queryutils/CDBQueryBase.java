package oracle.dbtools.dbapi.queryutils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Base of the servlets that act on a container database (CDB) through the CDB administrator
 * connection, with the values of the route's path parameters as binds.
 */
public abstract class CDBQueryBase extends HttpServlet
{
    protected CDBQueryBase(CDBSQLDependencies sqlDeps, HttpRequests requests, PathTemplates pathTemplates)
    {
        this.cdbDependencies = sqlDeps;
        this.httpRequests = requests;
        this.pathTemplates = pathTemplates;
    }

    /**
     * The path parameters of the matched route, for example {@code pdb_name} of
     * {@code /database/pdbs/:pdb_name/status}, as bind name and value.
     */
    protected Map<String, Object> getBinds(HttpServletRequest request)
    {
        // Keys keep the order the match gives. A request with no matched route gives an empty map,
        // never null.
        Map<String, Object> binds = new LinkedHashMap<>();
        PathTemplateMatch match = pathTemplates.matchedTemplate(request);
        if (match != null && match.parameters() != null)
        {
            for (Map.Entry<String, String> parameter : match.parameters().entrySet())
            {
                // Values stay strings; no type conversion is done for binds.
                binds.put(parameter.getKey(), parameter.getValue());
            }
        }
        return binds;
    }

    protected final CDBSQLDependencies cdbDependencies;

    protected final HttpRequests httpRequests;

    protected final PathTemplates pathTemplates;

    /**
     * Serialization id of the servlet class.
     */
    private static final long serialVersionUID = 5147001931278418223L;
}
