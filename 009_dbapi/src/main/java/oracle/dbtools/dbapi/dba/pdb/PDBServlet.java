/*
 * Receives the pluggable database requests and passes each one to one of five injected handlers,
 * along with the request properties and the base class's cdbDependencies. Both verbs build a map
 * of property names to character arrays from the JSON body, then copy the path parameters over it.
 * DELETE also accepts a request without a JSON body, and takes action from the query string when
 * the body has none. POST requires JSON and chooses the handler from the method property and from
 * whether the path names a database. Any combination that matches no handler ends in a bad
 * request.
 */
package oracle.dbtools.dbapi.dba.pdb;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.queryutils.CDBQueryBase;
import oracle.dbtools.dbapi.util.JSONRequestParameters;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Routes the pluggable database operations to their handlers. The JSON body names the operation
 * with its {@code method} property:
 * <ul>
 * <li>{@code POST /database/pdbs/} with {@code CREATE} creates a pluggable database, with
 * {@code PLUG} plugs one in from its XML manifest;</li>
 * <li>{@code POST /database/pdbs/:pdb_name/} with {@code CLONE} clones the database, with
 * {@code UNPLUG} unplugs it;</li>
 * <li>{@code DELETE /database/pdbs/:pdb_name/} drops it, keeping its data files unless the
 * {@code action} property (or query parameter) is {@code INCLUDING}.</li>
 * </ul>
 * The path parameter {@code pdb_name} overrides a property of the same name.
 */
@Dispatches({ @PathTemplate(name = "pdbs", value = "/database/pdbs/", methods = { "POST" }),
        @PathTemplate(name = "pdb", value = "/database/pdbs/:pdb_name/", methods = { "POST", "DELETE" }) })
@Provides({ HttpServlet.class })
@BelongsTo("ords-db-api")
@DisabledBy({ "database.api.management.services.disabled" })
public class PDBServlet extends CDBQueryBase
{
    @Inject
    PDBServlet(PathTemplates pathTemplates, JSONRequestParameters jsonParams, CDBSQLDependencies sqlDeps, HttpRequests requests,
            CreatePDBHandler create, ClonePDBHandler clone, DropPDBHandler drop, PlugPDBHandler plug, UnplugPDBHandler unplug)
    {
        super(sqlDeps, requests, pathTemplates);
        this.jsonParams = jsonParams;
        this.create = create;
        this.clone = clone;
        this.drop = drop;
        this.plug = plug;
        this.unplug = unplug;
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A DELETE without a JSON content type starts from an empty map, so its only properties
        // are the query action and the path parameters.
        Map<String, char[]> properties = isJSON(req) ? jsonParams.extractParameters(req) : new LinkedHashMap<String, char[]>();
        String action = req.getParameter(ACTION);
        // A body action wins over the query parameter: body {"action":"KEEP"} with
        // ?action=INCLUDING keeps KEEP.
        if (action != null && !properties.containsKey(ACTION))
        {
            properties.put(ACTION, action.toCharArray());
        }
        // Path parameters are copied last, so the pdb_name in the URL replaces one sent in the
        // body.
        addBinds(req, properties);
        drop.handle(req, resp, properties, cdbDependencies);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A POST with any other content type, or with none, is rejected as an unsupported media
        // type.
        if (!isJSON(req))
        {
            throw new UnsupportedMediaTypeException(new Reason[0]);
        }
        Map<String, char[]> properties = jsonParams.extractParameters(req);
        // This reads only the path binds, so a pdb_name in the body does not change it.
        // /database/pdbs/ has no pdb_name and gives true; /database/pdbs/HR/ gives false.
        boolean collection = !getBinds(req).containsKey(PDB_NAME);
        addBinds(req, properties);
        // Null when the body has no method property, which the check below turns into a bad
        // request.
        String method = CharUtils.chrAtoString(properties.get(METHOD));
        if (method == null || method.trim().isEmpty())
        {
            throw new BadRequestException(Reason.reason(METHOD, new TranslatableMessage(DBAPIMessages.class, "MethodParameterRequired",
                    "Invalid request parameters")));
        }
        // Case and surrounding spaces are ignored, so " clone " selects CLONE; Locale.ROOT makes
        // the upper-casing independent of the host's default locale.
        switch (method.trim().toUpperCase(Locale.ROOT))
        {
        // CREATE and PLUG run only on the collection route, and CLONE and UNPLUG only on a named
        // database. A mismatch breaks out to the error below, for example CREATE sent to
        // /database/pdbs/HR/.
        case "CREATE":
            if (collection)
            {
                create.handle(req, resp, properties, cdbDependencies);
                return;
            }
            break;
        case "PLUG":
            if (collection)
            {
                plug.handle(req, resp, properties, cdbDependencies);
                return;
            }
            break;
        case "CLONE":
            if (!collection)
            {
                clone.handle(req, resp, properties, cdbDependencies);
                return;
            }
            break;
        case "UNPLUG":
            if (!collection)
            {
                unplug.handle(req, resp, properties, cdbDependencies);
                return;
            }
            break;
        default:
            break;
        }
        // Reached for an unknown method and for a known method sent to the wrong route.
        throw new BadRequestException(Reason.reason(METHOD, new TranslatableMessage(DBAPIMessages.class, "MethodParameterInvalid",
                "Invalid request parameters")));
    }

    /**
     * Copies the path parameters over the body properties.
     */
    private void addBinds(HttpServletRequest req, Map<String, char[]> properties)
    {
        // Null binds are skipped; every other bind is stored as the characters of its toString and
        // replaces a body entry with the same key.
        for (Map.Entry<String, Object> bind : getBinds(req).entrySet())
        {
            if (bind.getValue() != null)
            {
                properties.put(bind.getKey(), bind.getValue().toString().toCharArray());
            }
        }
    }

    private static boolean isJSON(HttpServletRequest req)
    {
        // A prefix match, so a content type with parameters such as "; charset=UTF-8" still counts
        // as JSON.
        return req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType());
    }

    private final ClonePDBHandler clone;

    private final CreatePDBHandler create;

    private final DropPDBHandler drop;

    private final JSONRequestParameters jsonParams;

    private final PlugPDBHandler plug;

    private final UnplugPDBHandler unplug;

    // The same name is used for the body property and for the query parameter.
    private static final String ACTION = "action";

    private static final String METHOD = "method";

    private static final String PDB_NAME = "pdb_name";

    private static final long serialVersionUID = 4216338218127358310L;
}
