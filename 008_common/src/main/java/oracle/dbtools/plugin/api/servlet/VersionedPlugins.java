package oracle.dbtools.plugin.api.servlet;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells which versioned plugin API (for example the database API) a request is made to.
 */
@Provides
public class VersionedPlugins
{
    @Inject
    public VersionedPlugins(APIDescriptions apis)
    {
        this.apis = apis;
    }

    /**
     * The API whose versioned path ({@code <base path>/<version>/}, {@code latest/} or
     * {@code stable/}) the request is under, or null when it is under none.
     */
    public APIDescription api(HttpServletRequest request)
    {
        UriRequest uri = UriRequest.uriRequest(request);
        // The first API in the order of names() whose versionURI matches wins.
        for (String name : apis.names())
        {
            APIDescription api = apis.api(name);
            // A name whose api() is null is skipped rather than failing the lookup.
            if (api != null && api.versionURI(uri) != null)
            {
                return api;
            }
        }
        return null;
    }

    private final APIDescriptions apis;
}
