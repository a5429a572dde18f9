/*
 * Serves the top-level GET navigation documents of the environment API as JSON link sets, with no
 * data of its own. doGet matches the request to one of the three path templates and passes a
 * single JsonGenerator, opened on the response writer, to getEnvironment or getDbca. Each of these
 * writes an "items" array of child links built by writePlaceholder, then the document's own self
 * and describedby links. Every child link is resolved against the request URI, so one handler
 * serves both the default-home and the per-home dbca paths.
 */
package oracle.dbtools.dbapi.environment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.UnixOnlyHttpServlet;
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@Dispatches({
   // The template names declared here are the strings doGet switches on; a path whose name has no
   // case falls to default and gets an empty body.
   @PathTemplate (name="environment",      value="/environment/", methods="GET", pagination = PaginationStrategy.NOT_PAGINATED),
   @PathTemplate (name="defaultHomeDBCA",  value="/environment/dbca/", methods="GET", pagination = PaginationStrategy.NOT_PAGINATED),
   @PathTemplate (name="oracleHomeDBCA",   value="/environment/homes/:homeName/dbca/", methods="GET", pagination = PaginationStrategy.NOT_PAGINATED)
})
@IntroducedSince("19.2.0")
@Provides(HttpServlet.class)
public class EnvironmentServlet extends UnixOnlyHttpServlet {

  // Shared by every request on this instance; it only serialises HyperlinkSet values into the
  // generator that is already open.
  private final ObjectMapper jsonMapper = new ObjectMapper();
  private final JsonFactory jsonFactory = new JsonFactory();
  private final PathTemplates pathTemplates;
  private final VersionedPlugins versionedPlugins;

  @Inject
  public EnvironmentServlet(PathTemplates pathTemplates, VersionedPlugins versionedPlugins) {
    this.pathTemplates = pathTemplates;
    this.versionedPlugins = versionedPlugins;
  }

  private static final long serialVersionUID = -2359727830325305239L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    // Try-with-resources closes the generator after the handler returns, which flushes the JSON
    // written to the response writer.
    try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {

      PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
      UriRequest uri = UriRequest.uriRequest(req);
      switch (uriTemplate.name()) {
      case "environment":
        getEnvironment(req, resp, uri, json);
        break;
      case "defaultHomeDBCA":
        getDbca(req, resp, uri, json);
        break;
      // The output matches the default-home case because child links are relative to the request
      // URI: /environment/homes/h1/dbca/ yields /environment/homes/h1/dbca/jobs/ and
      // /environment/homes/h1/dbca/templates/.
      case "oracleHomeDBCA":
        getDbca(req, resp, uri, json);
        break;
      default:
        break;
      }
    }
  }

  // Writes an object whose "items" array holds links to the jobs and templates sub-resources,
  // followed by self and describedby links. Any IOException becomes an InternalServerException.
  private void getDbca(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, JsonGenerator json) {
    resp.setContentType(ContentTypes.JSON.mediaType());
    try {
      json.writeStartObject();
      json.writeArrayFieldStart("items");
      writePlaceholder(json, uri, "jobs/");
      writePlaceholder(json, uri, "templates/");
      json.writeEndArray();

      HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
      olinks.add("self", uri.getURI());
      olinks.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
      jsonMapper.writeValue(json, olinks.build());
      json.writeEndObject();
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }

  // Same shape as getDbca, but it lists the databases, dbca and homes sub-resources; for
  // /environment/ the first item's self link is /environment/databases/.
  private void getEnvironment(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, JsonGenerator json) {
    resp.setContentType(ContentTypes.JSON.mediaType());
    try {
      json.writeStartObject();
      json.writeArrayFieldStart("items");
      writePlaceholder(json, uri, "databases/");
      writePlaceholder(json, uri, "dbca/");
      writePlaceholder(json, uri, "homes/");
      json.writeEndArray();

      HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
      olinks.add("self", uri.getURI());
      olinks.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
      jsonMapper.writeValue(json, olinks.build());
      json.writeEndObject();
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }

  // Writes one item object whose only content is a self link: the request URI resolved against the
  // relative placeholder. Each placeholder ends in a slash, so the link keeps the trailing-slash
  // form of the paths it points at.
  private void writePlaceholder(JsonGenerator json, UriRequest uri, String placeholder) throws IOException {
    json.writeStartObject();
    HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
    olinks.add("self", uri.getURI().resolve(placeholder));
    jsonMapper.writeValue(json, olinks.build());
    json.writeEndObject();
  }
}
