package oracle.dbtools.http.versioning;

import java.net.URI;
import java.util.Set;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A versioned API: its base path, the versions it is served in, its modules and privileges, and
 * its metadata documents. Resources of the API are reached at
 * {@code <base path>/<version>/<path>}, and at {@code latest/} and {@code stable/} in place of the
 * newest version.
 */
public interface APIDescription
{
    /**
     * The paths of the module definitions only administrators may use.
     */
    Set<String> adminModulePaths();

    /**
     * The base path, without a leading '/'.
     */
    String basePath();

    /**
     * The URI of the base path for the request's web application, or null.
     */
    URI basePathURI(UriRequest request);

    /**
     * The paths of the module definitions only available in a container database.
     */
    Set<String> cdbOnlyAdminModulePaths();

    APIVersion deprecatedSince();

    APIVersion introducedSince();

    /**
     * True when the configuration enables the API.
     */
    boolean isEnabled(Configuration conf);

    /**
     * The newest version the API is served in, or null when it is served in none.
     */
    default APIVersion latest()
    {
        // The first version seen starts as the newest, and only a strictly later version replaces
        // it. With no versions the result is null.
        APIVersion latest = null;
        for (APIVersion version : versions())
        {
            // isEarlierThan is strict, so among equal versions the first one seen is kept.
            if (latest == null || latest.isEarlierThan(version))
            {
                latest = version;
            }
        }
        return latest;
    }

    /**
     * The URI of the metadata catalog of the version the request is made to, or null.
     */
    URI metadataCatalogURI(UriRequest request);

    /**
     * The metadata documents of the version.
     */
    Set<MetadataDocument> metadataDocuments(APIVersion version);

    URI metadataDocumentURI(UriRequest request, MetadataDocument metadataDocument);

    /**
     * The paths of the module definitions of the API.
     */
    Set<String> modulePaths();

    String name();

    /**
     * The path of a resource of the API in a version: {@code <base path>/<version>/<path>},
     * without a leading '/'.
     */
    String path(String versionNumber, String path);

    /**
     * The paths of the privilege definitions of the API.
     */
    Set<String> privilegePaths();

    APIVersion removedSince();

    /**
     * The request with a {@code latest/} or {@code stable/} version in its path replaced by the
     * newest version number.
     */
    UriRequest replaceLatest(UriRequest request);

    /**
     * The version of the given number, or null.
     */
    APIVersion version(CharSequence versionNumber);

    /**
     * The version the request is made to, or null.
     */
    APIVersion version(UriRequest request);

    /**
     * The versions the API is served in, newest first.
     */
    Set<APIVersion> versions();

    /**
     * The URI of the version the request is made to, or null.
     */
    URI versionURI(UriRequest request);

    /**
     * The URI of the given version for the request's web application, or null when the API is not
     * served in it.
     */
    URI versionURI(UriRequest request, APIVersion version);
}
