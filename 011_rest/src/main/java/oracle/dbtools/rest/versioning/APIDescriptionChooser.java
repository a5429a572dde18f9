/*
 * Decides whether a servlet request targets an API description resource, and finds which API and
 * version it targets. canDispatch first calls getAPI, which walks the description map and takes
 * the first candidate whose base path, version URI or metadata catalog prefix matches the request
 * once replaceLatest has rewritten it. It then accepts the request if the path info is the API's
 * base path, or if a version resolves and the URI is that version's URI, its metadata catalog or
 * one of its metadata documents. The dispatcher calls the same helpers again to pick a response,
 * so dispatch and handling share these matching rules.
 */
package oracle.dbtools.rest.versioning;

import static oracle.dbtools.http.servlet.UriRequest.uriRequest;

import java.net.URI;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.MetadataDocument;

public class APIDescriptionChooser implements Dispatchable<ServletRequest> {
  /**
   * Map of API descriptions keyed by base path; only the values are matched. The map's iteration
   * order decides the winner when more than one candidate matches.
   */
  final Map<String, APIDescription> apiDescriptions;

  public APIDescriptionChooser(final Map<String, APIDescription> apiDescriptions) {
    this.apiDescriptions = apiDescriptions;
  }

  @Override
  public DispatchScore canDispatch(final ServletRequest request) {
    // Non-HTTP requests, and requests that no API claims, keep CANNOT_DISPATCH.
    DispatchScore result = DispatchScore.CANNOT_DISPATCH;

    if (request instanceof HttpServletRequest) {
      // Try to get a matching API and check if the request matches any of its routing rules
      final APIDescription api = getAPI((HttpServletRequest)request);
      if (null != api) {
        final UriRequest uri = uriRequest((HttpServletRequest)request);
        // Every accepted request gets this one built-in resource score with priority 0.
        final PriorityDispatchScore score = new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_RESOURCE, 0);
        // This is an exact string match, so for a base path "x" the path info must be exactly
        // "/x".
        if (("/" + api.basePath()).equals(uri.getPathInfo())) {
          // Request for the API list
          result = score;
        } else {
          final APIVersion ver = getAPIVersion(api, (HttpServletRequest)request);
          if (null != ver
              && (isGetVersionRequest(api, uri, ver) || isGetMetadataCatalogRequest(api, uri, ver) || isGetMetadataDocumentRequest(api, uri, ver))) {
            // Request for a properly versioned URI or a versioned meta-data related URI
            result = score;
          }

        }
      }
    }

    return result;
  }

  protected APIDescription getAPI(final HttpServletRequest request) {
    APIDescription api = null;
    for (final String apiBasePath : this.apiDescriptions.keySet()) {
      APIDescription candidate = this.apiDescriptions.get(apiBasePath);
      // A null rewrite means this candidate cannot apply, and the loop moves to the next one.
      UriRequest requestUri = candidate.replaceLatest(uriRequest(request));
      if (null == requestUri) {
        continue;
      }
      final URI uri = requestUri.getURI();
      if (uri.equals(candidate.basePathURI(requestUri)) || uri.equals(candidate.versionURI(requestUri))) {
        api = candidate;
        break;
      } else {
        final URI metadataCatalogURI = candidate.metadataCatalogURI(requestUri);
        // This is a string prefix test, so any URI under the catalog, metadata documents included,
        // selects this candidate.
        if (null != metadataCatalogURI && uri.toString().startsWith(metadataCatalogURI.toString())) {
          api = candidate;
          break;
        }
      }
    }

    return api;
  }

  protected APIVersion getAPIVersion(final APIDescription api, final HttpServletRequest request) {
    UriRequest uri = uriRequest(request);
    // The version is resolved from the request URI as received, without the latest rewrite.
    return api.version(uri);
  }

  protected boolean isGetMetadataCatalogRequest(final APIDescription api, final UriRequest uri, final APIVersion ver) {
    return uri.getURI().equals(api.metadataCatalogURI(uri));
  }

  protected boolean isGetMetadataDocumentRequest(final APIDescription api, final UriRequest uri, final APIVersion ver) {
    boolean isGetMetadataDocumentrequest = false;
    // Both sides of the comparison below use the rewritten URI, so a request naming the latest
    // version can match a concrete version's document URI.
    UriRequest withLatestReplaced = api.replaceLatest(uri);
    for (final MetadataDocument md : api.metadataDocuments(ver)) {
      if (withLatestReplaced.getURI().equals(api.metadataDocumentURI(withLatestReplaced, md))) {
        isGetMetadataDocumentrequest = true;
        break;
      }
    }
    return isGetMetadataDocumentrequest;
  }

  protected boolean isGetVersionRequest(final APIDescription api, final UriRequest uri, final APIVersion ver) {
    return uri.getURI().equals(api.versionURI(uri));
  }
}
