/*
 * Serves DBCA template files from an Oracle home over HTTP GET, either as a JSON listing or as the
 * raw XML of one file. doGet picks the handler from the name of the matched path template. Both
 * handlers resolve the Oracle home from that match and locate its assistants/dbca/templates
 * directory through getTemplatesDirectory, which rejects the request when the directory is absent.
 * The listing streams one JSON object per .dbc or .dbt file, each with a self link. The file
 * handler copies bytes only for a name that sits directly in that directory and has one of those
 * extensions.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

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
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.errors.ForbiddenException;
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
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * This servlet support following HTTP requests
 * <li><b>GET /environment/dbca/templates/</b> - get list of template
 *     files
 * <li><b>GET /environment/dbca/templates/[template]</b> - get content
 *     of given template
 * <li><b>GET /environment/homes/[home]/dbca/templates/</b> - get list
 *     of template files
 * <li><b>GET /environment/homes/[home]/dbca/templates/[template]</b> -
 *     get content of given template
 *
 */ 
@Dispatches({
    // Each name declared here must equal a case label in doGet, since dispatch compares these
    // strings.
    @PathTemplate(
        name = "environmentTemplates",
        value = DBCATemplateServlet.URI_ENVTEMPLATES,
        pagination = PaginationStrategy.NOT_PAGINATED,
        methods = { "GET" }
    ),
    @PathTemplate(
        name = "homeTemplates",
        value = DBCATemplateServlet.URI_HOMETEMPLATES,
        pagination = PaginationStrategy.NOT_PAGINATED,
        methods = { "GET" }
    ),
    @PathTemplate(
        name = "environmentTemplateFile",
        value = DBCATemplateServlet.URI_ENVTEMPLATE_FILE,
        pagination = PaginationStrategy.NOT_PAGINATED,
        methods = { "GET" }
    ),
    @PathTemplate(
        name = "homeTemplateFile",
        value = DBCATemplateServlet.URI_HOMETEMPLATE_FILE,
        pagination = PaginationStrategy.NOT_PAGINATED,
        methods = { "GET" }
    )
})
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@IntroducedSince("19.2.0")
public class DBCATemplateServlet extends UnixOnlyHttpServlet {
    // Created in the constructor rather than injected, and shared by every request; the generator
    // and mapper work together to write one JSON document.
    private final JsonFactory jsonFactory;
    private final ObjectMapper jsonMapper;
    private final Log log;
    private final OracleBase oracleBase;
    private final PathTemplates pathTemplates;
    private final IOStreams streams;
    private final VersionedPlugins versionedPlugins;
    
    // Only the constructor's parameters are injected; the Jackson factory and mapper are built
    // locally.
    @Inject
    public DBCATemplateServlet(
        Log log,
        PathTemplates pathTemplates,
        OracleBase oracleBase,
        VersionedPlugins versionedPlugins,
        IOStreams streams) 
    {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.oracleBase = oracleBase;
        this.versionedPlugins = versionedPlugins;
        this.streams = streams;
        
        jsonFactory = new JsonFactory();
        jsonMapper = new ObjectMapper();
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Get matched template and dispatch request for processing
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);        
        // Environment and per-home routes share one handler each, so home selection happens later
        // inside ApiUtils.oracleHome.
        switch (match.name()) {
        case "environmentTemplates":
        case "homeTemplates":
            // Closing the generator through try-with-resources flushes any buffered JSON to the
            // response writer.
            try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
                resp.setContentType(ContentTypes.JSON.mediaType());
                getTemplates(req, match, json);
            }
            break;
        case "environmentTemplateFile":
        case "homeTemplateFile":
            // The content type is set before any bytes are copied into the output stream.
            resp.setContentType(ContentTypes.XML.mediaType());
            getTemplateFile(resp, match);
            break;
        }
    }
    
    // Streams one template file, turning a missing or misplaced file, or a read failure, into a
    // not-found response.
    private void getTemplateFile(HttpServletResponse resp, PathTemplateMatch match) {
        // Resolve template home location
        OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, match);
        
        // Resolve templates directory
        Path templatesDirectory = getTemplatesDirectory(oracleHome);
        
        // Resolve location of requested template
        Path templateFile = templatesDirectory.resolve(match.parameters().get(FILENAME_PARAM));
        // A name resolving to a path that does not exist fails here, before the location and
        // extension checks run.
        if (!Files.exists(templateFile)) {
            throw new NotFoundException();
        }
        
        // Check if file is within templatesDirectory and if has valid extension
        if (templateFile.getParent() == null || !templateFile.getParent().equals(templatesDirectory)) {
            // The parent must equal the templates directory, so a name such as "sub/x.dbc"
            // resolves to parent templates/sub and is refused, while "x.dbc" passes.
            throw new NotFoundException();
        } else {
            // Uses "**" because the matcher sees the whole resolved path, not just the file name;
            // "*" would not cross the directory separators.
            PathMatcher templateFileExtensionMatcher = templatesDirectory.getFileSystem().getPathMatcher("glob:**.{dbc,dbt}");
            if (!templateFileExtensionMatcher.matches(templateFile)) {
                throw new NotFoundException();
            }
        }
        
        try (InputStream fileStream = Files.newInputStream(templateFile)) {
            streams.copy(fileStream, resp.getOutputStream());
        } catch (IOException exception) {
            // A read failure during the copy is reported as not found rather than as a server
            // error.
            throw new NotFoundException(exception);
        }
    }
    
    // Writes {"items":[...], links} where every item carries filename, size, updated and its own
    // self link.
    private void getTemplates(HttpServletRequest req, PathTemplateMatch match, JsonGenerator json) throws IOException {
        // The request URI is captured once and reused for both the per-item links and the list
        // link.
        UriRequest uri = UriRequest.uriRequest(req);

        // Resolve template home location
        OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, match);
        
        // Get templates directory
        Path templatesDirectory = getTemplatesDirectory(oracleHome);
        
        // The directory lookup above runs first, so a missing directory throws before any JSON has
        // been written.
        json.writeStartObject();
        json.writeArrayFieldStart("items");
        
        // Add all files matching search criteria (default is 'dbt\dbc') to the json (name, size, modified) and put generated HATEOAS link
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(templatesDirectory, TEMPLATES_FILE_GLOB)) {
            // The directory stream applies the glob to file names only, so subdirectory contents
            // are never listed.
            for (Path path : stream) {
                json.writeStartObject();
                json.writeStringField(FILENAME_PARAM, path.getFileName().toString());
                json.writeNumberField(FILESIZE_PARAM, Files.size(path));
                // The modification time is written as an ISO-8601 instant string in UTC.
                json.writeStringField(FILEUPDATED_PARAM, Files.getLastModifiedTime(path).toInstant().toString());
                HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
                // Relies on the route's trailing slash: resolving "a.dbc" against
                // ".../dbca/templates/" gives ".../dbca/templates/a.dbc".
                hlinks.add("self", uri.getURI().resolve(path.getFileName().toString()));
                // The mapper writes through the same generator, so the link set lands inside the
                // current item object.
                jsonMapper.writeValue(json, hlinks.build());
                json.writeEndObject();
            }
        }
        catch ( DirectoryIteratorException | IOException exception) {
            // Errors raised while reading entries or their attributes become an internal server
            // error.
            throw new InternalServerException(exception);
        }
        json.writeEndArray();
        
        // This is a list so we generate GET list link
        HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
        // The list-level links follow the closed items array, still inside the outer object.
        hlinks.add("self", uri.getURI());
        hlinks.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
        jsonMapper.writeValue(json, hlinks.build());
        
        json.writeEndObject();
    }
    
    // Builds <home>/assistants/dbca/templates and insists it is a directory before returning it.
    private Path getTemplatesDirectory(OracleHome oracleHome) {
        // Get templates directory
        Path templatesDirectory = oracleHome.path().resolve(ASSISTANTS_DIR).resolve(DBCA_DIR).resolve(TEMPLATES_DIR);
        if (!Files.isDirectory(templatesDirectory)) {
            log.fine("TemplateServlet can not find templates in " + templatesDirectory);
            // A missing directory is reported as forbidden with a translatable reason about the
            // request, not as not found.
            throw new ForbiddenException(
                Reason.reason(
                    "request",
                    new TranslatableMessage(
                        DBAPIMessages.class, "DBCATemplatesDirectoryMissing", "Invalid request parameters"
                    )
                )
            );
        }
        return templatesDirectory;
    }
    
    // HttpServlet is Serializable, so the class pins its serial form.
    private static final long serialVersionUID = 6653352135090067011L;
        
    // ":filename" is read back by FILENAME_PARAM; ":homeName" is only consumed through the match
    // passed to ApiUtils.oracleHome.
    public static final String URI_ENVTEMPLATE_FILE = "/environment/dbca/templates/:filename";
    public static final String URI_ENVTEMPLATES = "/environment/dbca/templates/";
    public static final String URI_HOMETEMPLATE_FILE = "/environment/homes/:homeName/dbca/templates/:filename";
    public static final String URI_HOMETEMPLATES = "/environment/homes/:homeName/dbca/templates/";
    
    private static final String ASSISTANTS_DIR = "assistants";
    private static final String DBCA_DIR = "dbca";
    // Used both as the path-parameter key and as the JSON field name for each listed file.
    private static final String FILENAME_PARAM = "filename";
    private static final String FILESIZE_PARAM = "size";
    private static final String FILEUPDATED_PARAM = "updated";
    private static final String TEMPLATES_DIR = "templates";
    // Must list the same extensions as the matcher in getTemplateFile, or listed files could not
    // be fetched.
    private static final String TEMPLATES_FILE_GLOB = "*.{dbc,dbt}";
}
