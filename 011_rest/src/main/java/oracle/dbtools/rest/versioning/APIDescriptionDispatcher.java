/*
 * Serves API description resources as JSON: the list of versions at an API's base path, the links
 * for one version, a version's metadata catalog, and single metadata documents. canDispatch hands
 * the dispatch decision to an APIDescriptionChooser built from the base-path map. doGet runs the
 * chooser's lookups again to decide which writer to call. The catalog, version and list writers
 * each emit one JSON object through the request's JsonGenerator and turn an IOException into an
 * InternalServerException. Metadata documents are loaded from the classpath instead, and an
 * OpenAPI v3 JSON document has its version and server URL changed before it is written.
 */
package oracle.dbtools.rest.versioning;

import static oracle.dbtools.http.servlet.UriRequest.uriRequest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;
import oracle.dbtools.http.versioning.MetadataDocument;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(DispatchableServlet.class)
public class APIDescriptionDispatcher extends DispatchableServletBase {

  private static final long serialVersionUID = 2831586211682065722L;

  /**
   * Used by both canDispatch and doGet, so the request that was accepted and the response that is
   * chosen follow the same rules.
   */
  private final APIDescriptionChooser chooser;

  /**
   * Shared across requests. It writes link sets into the generator and reads and writes the
   * OpenAPI documents.
   */
  private final ObjectMapper jsonMapper;

  @Inject
  APIDescriptionDispatcher(final DispatchableServletDependencies deps, final APIDescriptions apiDescriptions) {
    super(deps);
    this.chooser = new APIDescriptionChooser(apiDescriptions.basePathMap());
    this.jsonMapper = new ObjectMapper();
  }

  @Override
  public DispatchScore canDispatch(final ServletRequest request) {
    final DispatchScore chosen = this.chooser.canDispatch(request);
    return chosen;
  }

  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    final JsonFactory jsonFactory = new JsonFactory();
    // The API is looked up again here rather than carried over from canDispatch.
    final APIDescription api = this.chooser.getAPI(req);
    final UriRequest uri = uriRequest(req);
    final PrintWriter out = resp.getWriter();

    try (JsonGenerator json = jsonFactory.createGenerator(out)) {

      // This matches the full URI against basePathURI, while canDispatch compared only the path
      // info.
      if (uri.getURI().equals(api.basePathURI(uri))) {
        resp.setContentType(ContentTypes.JSON.mediaType());
        doGetVersions(resp, json, api, uri);
      } else {
        final APIVersion ver = this.chooser.getAPIVersion(api, req);
        if (null != ver) {
          // The checks run in order: version, then catalog, then document. The first match wins.
          // If none matches, or no version resolves, no body is written.
          if (this.chooser.isGetVersionRequest(api, uri, ver)) {
            resp.setContentType(ContentTypes.JSON.mediaType());
            doGetVersion(resp, json, api, uri, ver);
          } else if (this.chooser.isGetMetadataCatalogRequest(api, uri, ver)) {
            resp.setContentType(ContentTypes.JSON.mediaType());
            doGetMetadataCatalog(resp, json, api, uri, ver);
          } else if (this.chooser.isGetMetadataDocumentRequest(api, uri, ver)) {
            // No content type is set here, because doGetMetadataDocument sets the document's own
            // media type or sends a 404.
            doGetMetadataDocument(resp, json, api, uri, ver);
          }
        }
      }
    }
  }

  /**
   * Writes an object with an "items" array of {name, canonical link} entries, one per metadata
   * document of the version, followed by "self" and "describes" links for the catalog.
   */
  private void doGetMetadataCatalog(final HttpServletResponse resp, final JsonGenerator json, final APIDescription api, final UriRequest uri, final APIVersion ver) {
    try {
      json.writeStartObject();
      json.writeArrayFieldStart("items");
      for (final MetadataDocument metadataDocument : api.metadataDocuments(ver)) {
        json.writeStartObject();
        json.writeStringField("name", metadataDocument.name());
        final HyperlinkSet.Builder links = Hyperlinks.setBuilder();
        // The document URI is built from the current request, so the links follow the host and
        // path the client used.
        final URI href = api.metadataDocumentURI(uri, metadataDocument);
        links.add(Hyperlinks.linkBuilder("canonical", href).mediaType(metadataDocument.mediaType()).build());
        // The mapper writes the link set into the object that is currently open on the generator.
        this.jsonMapper.writeValue(json, links.build());
        json.writeEndObject();
      }
      json.writeEndArray();

      final HyperlinkSet.Builder links = Hyperlinks.setBuilder();
      links.add("self", api.metadataCatalogURI(uri));
      links.add("describes", api.versionURI(uri));
      this.jsonMapper.writeValue(json, links.build());

      json.writeEndObject();
    } catch (final IOException e) {
      throw new InternalServerException(e);
    }
  }

  private void doGetMetadataDocument(final HttpServletResponse resp, final JsonGenerator json, final APIDescription api, final UriRequest uri, final APIVersion ver)
      throws IOException {
    MetadataDocument metadataDocument = null;
    // Picks the document whose URI equals the request URI exactly. If there is no match, the
    // response is a 404.
    for (final MetadataDocument md : api.metadataDocuments(ver)) {
      if (uri.getURI().equals(api.metadataDocumentURI(uri, md))) {
        metadataDocument = md;
        break;
      }
    }

    if (null == metadataDocument) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      // The document path is resolved as a classpath resource. A missing resource gives a 404, and
      // try-with-resources closes the stream.
      try (InputStream metadataInputStream = getClass().getClassLoader().getResourceAsStream(metadataDocument.path())) {
        if (null == metadataInputStream) {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
          if (ContentType.contentType(metadataDocument.mediaType()).equals(ContentTypes.OPEN_API_V3_JSON.mediaType())) {
            // The document is parsed into plain maps so that its fields can be edited before it is
            // written out again.
            final Map<String, Object> jsonMap = this.jsonMapper.readValue(metadataInputStream, new TypeReference<Map<String, Object>>() {});
            if (jsonMap.containsKey("info")) {
              Map<String, Object> infoObject = (Map<String, Object>)jsonMap.get("info");
              // "info.version" is set to the resolved version number, so one stored document can
              // serve every version.
              infoObject.put("version", ver.versionNumber());
            }
            if (jsonMap.containsKey("servers")) {
              // Only the first "servers" entry has its "url" replaced, with this request's version
              // URI. Any further entries are left as they are.
              ArrayList<LinkedHashMap> servers = (ArrayList<LinkedHashMap>)jsonMap.get("servers");
              if (!servers.isEmpty()) {
                LinkedHashMap<String, String> serverObject = servers.get(0);
                serverObject.put("url", api.versionURI(uri).toString());
              }
            }
            resp.setContentType(metadataDocument.mediaType());
            PrintWriter out = resp.getWriter();
            // Written straight to the response writer, not through the JsonGenerator that doGet
            // opened.
            this.jsonMapper.writeValue(out, jsonMap);
          }
        }
      } catch (final IOException e) {
        throw new InternalServerException(e);
      }
    }
  }

  /**
   * Writes an object with a "self" link to the version and a "describedby" link to its metadata
   * catalog.
   */
  private void doGetVersion(final HttpServletResponse resp, final JsonGenerator json, final APIDescription api, final UriRequest uri, final APIVersion ver) {
    try {
      json.writeStartObject();
      final HyperlinkSet.Builder links = Hyperlinks.setBuilder();
      links.add("self", api.versionURI(uri));
      links.add("describedby", api.metadataCatalogURI(uri));
      this.jsonMapper.writeValue(json, links.build());
      json.writeEndObject();
    } catch (final IOException e) {
      throw new InternalServerException(e);
    }
  }

  /**
   * Writes an "items" array with one entry per version. An ACTIVE version gets "isLatest": true,
   * and any other lifecycle is labelled "deprecated" with its termination date. Each entry carries
   * a catalog link and version links, and "self" and "current" links close the object.
   */
  private void doGetVersions(final HttpServletResponse resp, final JsonGenerator json, final APIDescription api, final UriRequest uri) {
    try {
      json.writeStartObject();
      json.writeFieldName("items");
      json.writeStartArray();
      for (final APIVersion ver : api.versions()) {
        json.writeStartObject();
        json.writeStringField("version", ver.versionNumber());
        if (ver.lifecycle().equals(APIVersionLifecycle.ACTIVE)) {
          json.writeBooleanField("isLatest", true);
        } else {
          json.writeStringField("lifecycle", "deprecated");
          json.writeStringField("terminationDate", ver.terminationDate().toString());
        }

        final URI versionURI = api.versionURI(uri, ver);

        json.writeFieldName("catalog");
        json.writeStartObject();
        final HyperlinkSet.Builder catalogLinks = Hyperlinks.setBuilder();
        // java.net.URI.resolve replaces everything after the last "/", so "/api/v1/" becomes
        // "/api/v1/metadata-catalog/" but "/api/v1" becomes "/api/metadata-catalog/". The version
        // URI has to end in "/" for the catalog to sit beneath it.
        catalogLinks.add("canonical", versionURI.resolve("metadata-catalog/"));
        jsonMapper.writeValue(json, catalogLinks.build());
        json.writeEndObject();

        final HyperlinkSet.Builder versionLinks = Hyperlinks.setBuilder();
        versionLinks.add("canonical", versionURI);
        // A neighbour link is added only when that version exists and a URI can be built for it,
        // so the first and last versions lack one link each.
        if (null != ver.previous()) {
          final URI prev = api.versionURI(uri, ver.previous());
          if (null != prev) {
            versionLinks.add("predecessor-version", prev);
          }
        }
        if (null != ver.next()) {
          final URI next = api.versionURI(uri, ver.next());
          if (null != next) {
            versionLinks.add("successor-version", next);
          }
        }
        this.jsonMapper.writeValue(json, versionLinks.build());

        json.writeEndObject();
      }
      json.writeEndArray();

      final HyperlinkSet.Builder links = Hyperlinks.setBuilder();
      links.add("self", uri.getBaseURI());
      // "current" points at the API's latest version, whatever lifecycle the listed versions have.
      links.add("current", api.versionURI(uri, api.latest()));
      this.jsonMapper.writeValue(json, links.build());

      json.writeEndObject();
    } catch (final IOException e) {
      throw new InternalServerException(e);
    }
  }
}
