/*
 * Exposes the Oracle homes found under an OracleBase, and the databases in each home, as JSON, and
 * accepts POSTs that submit a create-database job. Databases are inferred from spfile*.ora files
 * in the home's dbs directory, or its database directory on Windows. A database's name comes from
 * the text between that prefix and suffix, and its CDB/NON_CDB type from one line of the file.
 * doGet dispatches on the matched template name to collection or item handlers. These share
 * writeOracleHome and writeDatabase, so list entries and single items carry the same fields and
 * differ only in their links. The home for each request comes from ApiUtils.oracleHome applied to
 * the matched template.
 */
package oracle.dbtools.dbapi.environment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.UnixOnlyHttpServlet;
import oracle.dbtools.dbapi.dbca.JobRequest;
import oracle.dbtools.dbapi.dbca.JobRequestHandler;
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * <p>Environment API Servlet to handle requests for Oracle Home Information.</p>
 *
 */
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@Dispatches({
  // homeCollection has no case of its own in doGet; the default branch serves it.
  @PathTemplate(name="homeCollection",                    value="/environment/homes/", methods="GET", pagination= PaginationStrategy.NOT_PAGINATED),
  @PathTemplate(name="homeItem",                          value="/environment/homes/:homeName/", methods="GET", pagination= PaginationStrategy.NOT_PAGINATED),
  @PathTemplate(name="databasesCollection",               value="/environment/homes/:homeName/databases/", methods={"GET", "POST"}, pagination=PaginationStrategy.NOT_PAGINATED),
  @PathTemplate(name="databasesItem",                     value="/environment/homes/:homeName/databases/:databaseName", methods="GET", pagination=PaginationStrategy.NOT_PAGINATED),
  @PathTemplate(name="defaulHomeDatabasesCollection",     value="/environment/databases/", methods={"GET", "POST"}, pagination=PaginationStrategy.NOT_PAGINATED),
  @PathTemplate(name="defaulHomeDatabasesItem",           value="/environment/databases/:databaseName", methods="GET", pagination=PaginationStrategy.NOT_PAGINATED)
})
@IntroducedSince("19.2.0")
@Provides(HttpServlet.class)
public class OracleHomesServlet extends UnixOnlyHttpServlet{
  private static final long serialVersionUID = 4996224524044132527L;
  // Takes the parsed JobRequest from doPost and returns the job id used to build the Location
  // header.
  private final JobRequestHandler jobRequestHandler;
  private final JsonFactory jsonFactory;
  private final ObjectMapper jsonMapper;
  private final Log log;
  private final OracleBase oracleBase;
  private final PathTemplates pathTemplates;
  private final VersionedPlugins versionedPlugins;
  // Path-parameter name bound by the databases item templates; spfile looks it up to pick the
  // file.
  private static final String PARAMETER_DB_NAME = "databaseName";
  // Together with SPFILE_SUFFIX, this frames both the directory glob and the database name: a file
  // named spfileORCL.ora means database ORCL.
  private static final String SPFILE_PREFIX = "spfile";
  private static final String SPFILE_SUFFIX = ".ora";
  
  // line separator used to detect a Windows host
  private static final String WINDOWS_LINE_SEPARATER = "\r\n";

  @Inject
  public OracleHomesServlet(PathTemplates pathTemplates, OracleBase oracleBase, VersionedPlugins versionedPlugins, Log log, JobRequestHandler jobRequestHandler) {
    this.pathTemplates = pathTemplates;
    this.oracleBase = oracleBase;
    this.versionedPlugins = versionedPlugins;
    this.log = log;
    this.jsonFactory = new JsonFactory();
    this.jsonMapper = new ObjectMapper();
    // Lets a POST body carry fields that JobRequest does not declare without failing the read.
    this.jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    this.jobRequestHandler = jobRequestHandler;
  }

  // Each handler opens and closes its own JsonGenerator, so the item handlers can raise
  // NotFoundException before anything is written.
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    UriRequest uri = UriRequest.uriRequest(req);
    
    log.fine("OracleHomesServlet pathTemplate: " + uriTemplate.name());
    switch (uriTemplate.name()) {
    case "homeItem":
      getOracleHomeItem(req, resp, uri, uriTemplate);
      break;
    case "databasesCollection":
      getDatabaseCollection(req, resp, uri, uriTemplate);
      break;
    case "defaulHomeDatabasesCollection":
      getDatabaseCollection(req, resp, uri, uriTemplate);
      break;
    case "databasesItem":
      getDatabaseItem(req, resp, uri, uriTemplate);
      break;
    case "defaulHomeDatabasesItem":
        getDatabaseItem(req, resp, uri, uriTemplate);
        break;
    default:
      getOracleHomeCollection(req, resp, uri, uriTemplate);
      break;
    }
  }
  
  // Reads the body as a JobRequest and submits a create-database job for the home taken from the
  // path template. Only an InvalidFormatException, where a value cannot be converted to its field
  // type, becomes a 400 with the "Invalid request parameters" message; other read failures
  // propagate as IOException.
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String jobId;
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, uriTemplate);
    try {
      JobRequest jobRequest = jsonMapper.readValue(req.getInputStream(), JobRequest.class);
      jobId = jobRequestHandler.submitCreateDatabaseJob(oracleHome, jobRequest);
      sendCreateJobItemResponse(resp, UriRequest.uriRequest(req), jobId);
    } catch (InvalidFormatException e) {
      throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));
    }
  }

  // Replies 202 Accepted with only a Location header and no body. "../" climbs from the databases
  // collection to its parent, so /environment/homes/h1/databases/ with job id 42 gives
  // /environment/homes/h1/dbca/jobs/42/, and /environment/databases/ gives
  // /environment/dbca/jobs/42/.
  private void sendCreateJobItemResponse(HttpServletResponse resp, UriRequest uri, String jobId) {
    URI jobCollectionURI = uri.getURI().resolve("../dbca/jobs/");
    URI jobItemURI = jobCollectionURI.resolve(jobId+"/");
    resp.setStatus(HttpServletResponse.SC_ACCEPTED);
    resp.setHeader(HttpHeader.LOCATION.text(), jobItemURI.toString());  
  }  

  // Casts each byte of the file to a char and splits on the platform line separator; text after
  // the final separator is not added to the list.
  protected List<String> spfileLines(Path spfile) throws IOException {
    List<String> lines = new ArrayList<>();
    byte[] bytes = Files.readAllBytes(spfile);
    StringBuffer line = new StringBuffer();
    for (byte b : bytes) {
      char c = (char)b;
      if (System.lineSeparator().equals(String.valueOf(c))) {
        lines.add(line.toString());
        line = new StringBuffer();
        continue;
      }
      line.append(c);
    }
    return lines;
  }

  protected void writeDatabase(HttpServletRequest req, UriRequest uri, JsonGenerator json, Path spfile, boolean isItem) throws IOException, JsonGenerationException, JsonMappingException {
    String databaseName = getDatabaseName(spfile);
    json.writeStartObject();
    json.writeStringField("name", databaseName);
    // A database counts as CDB only when some line equals *.enable_pluggable_database=true
    // exactly; any other spelling, spacing or value gives NON_CDB.
    json.writeStringField("type", spfileLines(spfile).contains("*.enable_pluggable_database=true")? "CDB":"NON_CDB");
    HyperlinkSet.Builder links = Hyperlinks.setBuilder();
    // An item links to itself, its describedby document and its collection, which is the URI
    // resolved against "." (.../databases/ORCL becomes .../databases/). A list entry gets only a
    // self link: the collection URI plus the name, e.g. /environment/databases/ORCL.
    if (isItem) {
      links.add("self", uri.getURI());
      links.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
      links.add("collection", uri.getURI().resolve("."));
    } else
      links.add("self", uri.getURI().resolve(databaseName));
    jsonMapper.writeValue(json, links.build());
    json.writeEndObject();
  }
  
  // Strips the fixed prefix and suffix: spfileORCL.ora has length 14, so substring(6, 10) yields
  // ORCL, with the letter case kept as it is on disk.
  private String getDatabaseName(Path spfile) {    
    int fileNameLength = spfile.getFileName().toString().length();
    String databaseName =  spfile.getFileName().toString().substring(SPFILE_PREFIX.length(),fileNameLength - SPFILE_SUFFIX.length());
    return databaseName;
  }

  // Writes the home's name, version, default and read-only flags. The item form links its
  // collection through "../" (/environment/homes/h1/ to /environment/homes/); the list form links
  // self as the name plus a trailing slash.
  protected void writeOracleHome(HttpServletRequest req, UriRequest uri, JsonGenerator json, OracleHome home, boolean isItem) throws IOException, JsonGenerationException, JsonMappingException {
    json.writeStartObject();
    json.writeStringField("name", home.name());
    json.writeStringField("version", home.version().toString());
    json.writeBooleanField("default", home.isDefault());
    json.writeBooleanField("read_only_home", home.isReadOnlyHome());
    HyperlinkSet.Builder links = Hyperlinks.setBuilder();
    if (isItem) {
      links.add("self", uri.getURI());
      links.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
      links.add("collection", uri.getURI().resolve("../"));
    } else
      links.add("self", uri.getURI().resolve(home.name()+"/"));
    jsonMapper.writeValue(json, links.build());
    json.writeEndObject();
  }

  private Path getDatabaseDirectory(OracleHome home) {
	// spfiles live under "database" on Windows and "dbs" elsewhere
    if (System.lineSeparator().equals(WINDOWS_LINE_SEPARATER))
    	return home.oracleBaseHome().resolve("database");
    else
    	return home.oracleBaseHome().resolve("dbs");
  }

  private void getDatabaseCollection(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, PathTemplateMatch uriTemplate) {
    // The spfile listing runs before the generator is opened, so a listing failure surfaces as
    // InternalServerException before any output.
    List<Path> spfiles = spfiles(uriTemplate);
    try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
      resp.setContentType(ContentTypes.JSON.mediaType());
      json.writeStartObject();
      json.writeArrayFieldStart("items");
      // Each spfile becomes one list entry; a home with no database directory yields an empty
      // items array.
      for (Path spfile : spfiles)
        writeDatabase(req, uri, json, spfile, false);
      json.writeEndArray();
      HyperlinkSet.Builder links = Hyperlinks.setBuilder();
      links.add("self", uri.getURI());
      links.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
      jsonMapper.writeValue(json, links.build());
      json.writeEndObject();
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }

  private void getDatabaseItem(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, PathTemplateMatch uriTemplate) throws JsonGenerationException, JsonMappingException, IOException {
    // The lookup comes first, so an unknown database raises NotFoundException before the content
    // type or writer is touched.
    Path spfilePath = spfile(uriTemplate);
    resp.setContentType(ContentTypes.JSON.mediaType());
    try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
      writeDatabase(req, uri, json, spfilePath, true);
    }
  }
  
  private void getOracleHomeCollection(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, PathTemplateMatch uriTemplate) {
    try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
      resp.setContentType(ContentTypes.JSON.mediaType());
      json.writeStartObject();
      json.writeArrayFieldStart("items");
      for (OracleHome home : oracleBase.oracleHomes()) {
        log.fine("OracleHomesServlet getOracleHomeCollection  " + home);
        // Only homes flagged as database homes are listed; the others are only logged.
        if (home.isDatabaseHome())
          writeOracleHome(req, uri, json, home, false);
      }
      json.writeEndArray();
      HyperlinkSet.Builder links = Hyperlinks.setBuilder();
      links.add("self", uri.getURI());
      links.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
      jsonMapper.writeValue(json, links.build());
      json.writeEndObject();
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }
  
  private void getOracleHomeItem(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, PathTemplateMatch uriTemplate) throws JsonGenerationException, JsonMappingException, IOException  {
    OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, uriTemplate);
    resp.setContentType(ContentTypes.JSON.mediaType());
    try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
      writeOracleHome(req, uri, json, oracleHome, true);
    }
  }

  // Returns the first spfile whose name equals spfile + databaseName + .ora, ignoring case. So
  // /databases/orcl finds spfileORCL.ora, while writeDatabase still reports ORCL. Throws
  // NotFoundException when the parameter is absent or no file matches.
  private Path spfile(PathTemplateMatch uriTemplate) {
    Path matched = null;
    if (uriTemplate.parameters().containsKey(PARAMETER_DB_NAME))
      for (Path spfile : spfiles(uriTemplate)) {
        if (spfile.getFileName().toString().equalsIgnoreCase(SPFILE_PREFIX + uriTemplate.parameters().get(PARAMETER_DB_NAME) + SPFILE_SUFFIX)) {
          log.fine("OracleHomesServlet spfile found " + spfile);
          matched = spfile;
          break;
        }
      }
    if (null == matched)
      throw new NotFoundException(Reason.reason("ERROR", new TranslatableMessage(DBAPIMessages.class, "NoDatabaseFound", "")));
    return matched;
  }
  
  // Lists the spfile*.ora entries of the home's database directory through a glob. A missing
  // directory gives an empty list; a listing error becomes InternalServerException.
  private List<Path> spfiles(PathTemplateMatch uriTemplate) {
    List<Path> result = new ArrayList<>();
    OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, uriTemplate);
    Path databaseDirectory = getDatabaseDirectory(oracleHome);
    if (Files.exists(databaseDirectory))
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(databaseDirectory, SPFILE_PREFIX + "*" + SPFILE_SUFFIX)) {
        for (Path entry : stream)
          result.add(entry);
      } catch (DirectoryIteratorException | IOException e) {
        throw new InternalServerException(e);
      }
    return result;
  }
}
