package oracle.dbtools.dbapi.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * Helpers shared by the database API servlets.
 */
public final class ApiUtils
{
    private ApiUtils()
    {
    }

    /**
     * The link that describes the resource of the request: its entry in the metadata catalog of the
     * API version the request is made to, for example
     * {@code .../db-api/19.1.0/metadata-catalog/environment/homes/}. Outside any API it is the
     * request URI itself.
     */
    public static URI getDescribedByLink(HttpServletRequest request, VersionedPlugins plugins)
    {
        UriRequest uri = UriRequest.uriRequest(request);
        // A null plugins argument is handled like a request made outside any API.
        APIDescription api = plugins == null ? null : plugins.api(request);
        if (api != null)
        {
            URI versionURI = api.versionURI(uri);
            URI catalogURI = api.metadataCatalogURI(uri);
            if (versionURI != null && catalogURI != null)
            {
                String path = uri.getURI().getRawPath();
                String versionPath = versionURI.getRawPath();
                // This is the part of the path below the version root. For example,
                // /ords/db-api/19.1.0/environment/homes/ under /ords/db-api/19.1.0/ gives
                // environment/homes/. A path not under the root gives "", which resolves to the
                // catalog itself.
                String relative = path.startsWith(versionPath) ? path.substring(versionPath.length()) : "";
                // URI.resolve appends the text only when the catalog path ends in a slash;
                // otherwise its last segment is replaced. A relative part starting with a slash
                // would replace the whole catalog path.
                return catalogURI.resolve(relative);
            }
        }
        return uri.getURI();
    }

    /**
     * The Oracle home named by the {@code homeName} path parameter, or the default home when the
     * route has no such parameter.
     *
     * @throws NotFoundException when there is no such home
     */
    public static OracleHome oracleHome(OracleBase oracleBase, PathTemplateMatch match)
    {
        // A null match, or a match with no homeName, passes null, which asks for the default home.
        String name = match == null ? null : match.parameters().get(HOME_NAME);
        OracleHome home = oracleBase.oracleHome(name);
        if (home == null)
        {
            // When the default home is missing, the message names it as "".
            throw new NotFoundException(Reason.reason("homeName", new TranslatableMessage(DBAPIMessages.class, "NoOracleHomeFound",
                    "The Oracle home was not found", name == null ? "" : name)));
        }
        return home;
    }

    private static final String HOME_NAME = "homeName";
}
