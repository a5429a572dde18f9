/*
 * Serves DBCA job resources over HTTP, both for the default Oracle home and for a named home under
 * /environment/homes/:homeName. GET looks at the matched template name and lists the jobs, renders
 * one job, or streams that job's DBCA log. POST parses a JSON JobRequest, hands a CREATE or DELETE
 * operation to JobRequestHandler and answers 201 with a forward header. DELETE removes the job's
 * directory. Each job lives in its own directory found through JobUtils; its status is loaded by
 * JobUtils.getJobStatus once status.json is present, and the one shared ObjectMapper both reads
 * those statuses and writes items and link sets into the response.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.UnixOnlyHttpServlet;
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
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
 * Each job route is declared twice, once for the default home and once with :homeName. doGet
 * switches on these exact name strings, so renaming a template here means changing the matching
 * case labels too.
 */
@Dispatches({

        @PathTemplate(value = "/environment/dbca/jobs/",
                name   = "defaultHomeJobs",
                methods = { "GET", "POST" },
                pagination = PaginationStrategy.NOT_PAGINATED),

        @PathTemplate(value = "/environment/dbca/jobs/:jobId/",
                name   = "defaultHomeJobItem",
                methods = { "GET", "DELETE" },
                pagination = PaginationStrategy.NOT_PAGINATED),

        @PathTemplate(value = "/environment/dbca/jobs/:jobId/log",
                name   = "defaultHomeJobItemLog",
                methods = { "GET" },
                pagination = PaginationStrategy.NOT_PAGINATED),

        @PathTemplate(value = "/environment/homes/:homeName/dbca/jobs/",
                name   = "oracleHomeJobs",
                methods = { "GET", "POST" },
                pagination = PaginationStrategy.NOT_PAGINATED),

        @PathTemplate(value = "/environment/homes/:homeName/dbca/jobs/:jobId/",
                name   = "oracleHomeJobItem",
                methods = { "GET", "DELETE" },
                pagination = PaginationStrategy.NOT_PAGINATED),

        @PathTemplate(value = "/environment/homes/:homeName/dbca/jobs/:jobId/log",
                name   = "oracleHomeJobItemLog",
                methods = { "GET" },
                pagination = PaginationStrategy.NOT_PAGINATED) }
)
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@IntroducedSince("19.2.0")
public class DBCAJobServlet extends UnixOnlyHttpServlet {

    // Receives create and delete submissions from POST; this servlet never runs DBCA itself.
    private final JobRequestHandler jobRequestHandler;

    // Makes the streaming generators that write directly into the response writer.
    private final JsonFactory jsonFactory;
    // Reads request bodies and job status files, and writes JobStatus objects and link sets into
    // those generators.
    private final ObjectMapper jsonMapper;

    private final Log log;
    // Root used to find job directories and to resolve the log file names taken from DBCA output.
    private final OracleBase oracleBase;

    // Gives the template that matched the request; its name drives dispatch and its parameters
    // supply jobId.
    private final PathTemplates pathTemplates;

    // Needed only to build the "describedby" link.
    private final VersionedPlugins versionedPlugins;

    // Must equal the :jobId placeholder in the templates, or get(JOB_ID_PARAM) returns no value.
    private static final String JOB_ID_PARAM = "jobId";

    private static final long serialVersionUID = 123437456667095237L;

    @Inject
    public DBCAJobServlet(final Log log, final PathTemplates pathTemplates,
                          final OracleBase oracleBase, final VersionedPlugins versionedPlugins,
                          final JobRequestHandler jobRequesthandler) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.oracleBase = oracleBase;
        this.versionedPlugins = versionedPlugins;

        // Json generator
        this.jsonFactory = new JsonFactory();

        // Object JSON parser and serializer
        this.jsonMapper = new ObjectMapper();
        // Unknown properties are ignored, so extra fields in a request body or a status file do
        // not fail deserialization.
        this.jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Jackson fails when it serializes a type that names a filter and no provider is set, so
        // the provider from JobRequest is installed before any write.
        this.jsonMapper.setFilterProvider(JobRequest.filterProvider());
        // Job Request Handler.
        this.jobRequestHandler = jobRequesthandler;
    }


    // Both DELETE templates carry :jobId, and the home comes from the same match. A failed
    // directory delete becomes a 500; on success the reply is 204 with no body.
    @Override
    protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

        PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        log.fine("JobServlet DELETE pathTemplate: " + uriTemplate.name());

        final Path jobDirPath = JobUtils.jobPath(this.oracleBase,
                ApiUtils.oracleHome(this.oracleBase, uriTemplate),
                uriTemplate.parameters().get(JOB_ID_PARAM), false);

        try {
            JobUtils.deleteJobDirectory(jobDirPath, log);
        } catch (IOException ioe) {
            throw new InternalServerException(ioe);
        }
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

        // The matched template supplies both the dispatch name and the path parameters the
        // handlers read.
        final PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        final UriRequest uri = UriRequest.uriRequest(req);

        log.fine("JobServlet GET pathTemplate: " + uriTemplate.name());

        // Resolving the home from the match lets default-home and :homeName routes share the same
        // three handlers below.
        final OracleHome oracleHome = ApiUtils.oracleHome(this.oracleBase, uriTemplate);


        // Only the six declared names are handled; any other name leaves the response untouched.
        switch (uriTemplate.name()) {

            case "defaultHomeJobs":
                // Collection of Jobs.
                getJobsCollection(req, resp, uri, uriTemplate, oracleHome);
                break;
            case "oracleHomeJobs":
                // Collection of Jobs.
                getJobsCollection(req, resp, uri, uriTemplate, oracleHome);
                break;
            case "defaultHomeJobItem":
                // Job Item Response
                getJobItem(req, resp, uri, uriTemplate, oracleHome);
                break;
            case "oracleHomeJobItem":
                // Job Item Response
                getJobItem(req, resp, uri, uriTemplate, oracleHome);
                break;
            case "defaultHomeJobItemLog":
                // Job Item Log
                getJobItemLog(req, resp, uri, uriTemplate, oracleHome);
                break;
            case "oracleHomeJobItemLog":
                // Job Item Log
                getJobItemLog(req, resp, uri, uriTemplate, oracleHome);
                break;
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {


        // startsWith lets parameters such as "; charset=UTF-8" through. A missing or different
        // Content-Type is refused with 415 before the body is read.
        if (req.getContentType() == null || !req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
            throw new UnsupportedMediaTypeException(
                    Reason.reason(HttpHeader.CONTENT_TYPE.text(),
                            new TranslatableMessage(HttpMessages.class, "InvalidContentType", "",HttpHeader.CONTENT_TYPE.text())));
        }

        final PathTemplateMatch uriTemplate = this.pathTemplates.matchedTemplate(req);
        final UriRequest uri = UriRequest.uriRequest(req);

        log.fine("JobServlet POST pathTemplate: " + uriTemplate.name());


        // Unmarshall json
        try {
            // Other Jackson parse failures are IOExceptions and propagate out of doPost; only
            // InvalidFormatException, a value of the wrong type, is turned into a 400 below.
            final JobRequest jobRequest = this.jsonMapper.readValue(
                    req.getInputStream(),
                    JobRequest.class);

            // A body with no "operation" field deserializes with a null operation, so it is
            // rejected here rather than reaching the switch.
            if (jobRequest.getOperation() == null) {
                throw new BadRequestException(
                        Reason.reason("request",
                                new TranslatableMessage(DBAPIMessages.class, "OperationParameterRequired", "Invalid request parameters")));
            }

            createJobItem(resp, uri, uriTemplate, jobRequest);
            return;
        } catch (InvalidFormatException e) {
            throw new BadRequestException(
                    Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));

        }
    }

    private void createJobItem(final HttpServletResponse resp,
                               final UriRequest uri,
                               final PathTemplateMatch uriTemplate,
                               final JobRequest jobRequest) {

        // A request to a :homeName route submits the job against that home; otherwise the default
        // home is used.
        final OracleHome oracleHome = ApiUtils.oracleHome(this.oracleBase, uriTemplate);

        // Submit job to runtime layer
        switch (jobRequest.getOperation()) {
            case CREATE:
                this.jobRequestHandler.submitCreateDatabaseJob(oracleHome, jobRequest);
                break;
            case DELETE:
                this.jobRequestHandler.submitDeleteDatabaseJob(oracleHome, jobRequest);
                break;
            // Any operation constant other than CREATE or DELETE is a 400, thrown before anything
            // is submitted or any status is set.
            default:
                throw new BadRequestException(
                                Reason.reason("request",
                                        new TranslatableMessage(DBAPIMessages.class, "DBCAOperationParameterInvalid", "Invalid request parameters")));
        }
        // Created
        sendCreateJobItemResponse(resp, uri, jobRequest.getJobId());
    }

    // Scans every DBCA output line for the case-insensitive sentence "Look at the log file
    // "<path>" for further details". matches() requires the whole line to fit, and find() then
    // extracts the quoted part. Because the loop does not stop, the last matching line wins.
    // Example: a relative "cfgtoollogs/dbca/x.log" becomes <base>/cfgtoollogs/dbca/x.log, while an
    // absolute path comes back unchanged from Path.resolve. A null list or no match gives null.
    private Path dbcaLogFilePath(ArrayList<String> dbcaTaskLog) {
        Path dbcaLogFilePath = null;
        if (dbcaTaskLog != null) {
            for (String log : dbcaTaskLog) {

                String regexp = "(?i:Look at the log file\\s+\\\"(.*)\\\"\\s+for further details.)";

                if (log.matches(regexp)) {
                    Pattern p = Pattern.compile(regexp);
                    Matcher m = p.matcher(log);
                    String logFileName = null;
                    if (m.find()) {
                        logFileName =  m.group(1);
                    }
                    if (logFileName != null) {
                        dbcaLogFilePath = this.oracleBase.path().resolve(logFileName);
                    }
                }
            }
        }
        return dbcaLogFilePath;
    }
    // The true flag makes a missing job directory or status.json a 404 from jobStatusFilePath.
    // That is not an IOException, so it passes through the catch below.
    private void getJobItem(final HttpServletRequest req,
                            final HttpServletResponse resp,
                            final UriRequest uri,
                            final PathTemplateMatch uriTemplate,
                            final OracleHome oracleHome) {

        final Path jobDirectory = JobUtils.jobPath(this.oracleBase,
                ApiUtils.oracleHome(this.oracleBase, uriTemplate),
                uriTemplate.parameters().get(JOB_ID_PARAM), false);

        try (final JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
            // Set before the generator writes anything, so the header is still sent. Closing the
            // generator at the end of the try flushes the JSON.
            resp.setContentType(ContentTypes.JSON.mediaType());

            writeJobItem(req, uri, jobDirectory, json, true);

        } catch (IOException ioe) {
            throw new InternalServerException(ioe);
        }
    }

    // A missing job or status file gives 404. If the status names no log file, or that file is
    // absent, nothing is written and the default status goes out with an empty body.
    private void getJobItemLog(final HttpServletRequest req,
                            final HttpServletResponse resp,
                            final UriRequest uri,
                            final PathTemplateMatch uriTemplate,
                            final OracleHome oracleHome) {

        final String jobId =  uriTemplate.parameters().get(JOB_ID_PARAM);

        final Path jobDirectory = JobUtils.jobPath(this.oracleBase,
                ApiUtils.oracleHome(this.oracleBase, uriTemplate),
                jobId, false);


        final Path statusFile = jobStatusFilePath(jobDirectory, true, jobId);

        if ( statusFile != null && Files.exists(statusFile)) {
            try {
                final JobStatus outputWrapper = JobUtils.getJobStatus(jobDirectory, this.jsonMapper);
                final ArrayList<String> dbcaTaskLog = outputWrapper.getDBCALog();
                final Path dbcaLogPath = dbcaLogFilePath(dbcaTaskLog);
                if (dbcaLogPath != null && Files.exists(dbcaLogPath)) {
                    resp.setContentType(ContentTypes.TEXT.mediaType());
                    try (final BufferedReader logReader = Files.newBufferedReader(dbcaLogPath)) {
                        // readLine drops the line terminator and println adds the writer's own, so
                        // line endings are normalized. An IOException part-way through is only
                        // logged, so the body may hold only part of the log.
                        while(logReader.ready()) {
                            resp.getWriter().println(logReader.readLine());
                        }
                    }
                }

            } catch (IOException ignore) {
                log.fine(ignore);
            }
        }
    }


    // Writes an object with an "items" array, one entry per job directory, followed by the
    // collection links. A missing jobs directory yields an empty array rather than an error.
    private void getJobsCollection(final HttpServletRequest req,
                                   final HttpServletResponse resp,
                                   final UriRequest uri,
                                   final PathTemplateMatch uriTemplate,
                                   final OracleHome oracleHome) {


        final Path jobPath = JobUtils.jobDirectoryPath(this.oracleBase, oracleHome);

        try(JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {

            resp.setContentType(ContentTypes.JSON.mediaType());

            json.writeStartObject();
            json.writeArrayFieldStart("items");
            // job collection may be empty or null so need to check for directory existence
            if (jobPath != null && Files.exists(jobPath)) {
                // Each entry is written with isItem false, so a directory without status.json is
                // skipped instead of causing a 404.
                final List<Path> jobDirectories = JobUtils.jobDirectories(jobPath, log);

                for (final Path jobDirectory : jobDirectories) {
                    // Writes item but no linked resources
                    writeJobItem(req, uri, jobDirectory, json, false);
                }
            }
            json.writeEndArray();

            // Collection of resources links
            HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
            olinks.add("self", uri.getURI());

            // The link set is written into the same open object, after the array closes and before
            // writeEndObject.
            olinks.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));

            // Marshall to json
            jsonMapper.writeValue(json, olinks.build());
            json.writeEndObject();

        } catch (IOException ioe) {

            throw new InternalServerException(ioe);

        }
    }

    // In item mode a missing directory or status file throws 404. In collection mode a
    // non-directory gives null, while a directory without status.json still gives the absent path,
    // so callers must check Files.exists themselves.
    private Path jobStatusFilePath(final Path jobDirectory, final boolean isItem, final String jobId) {

        if (!Files.isDirectory(jobDirectory)) {
            if (isItem) {
                // Item Not found
                throw new NotFoundException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "JobNotFound", "Invalid request parameters")));
            }
            return null;
        }

        final Path statusFile = jobDirectory.resolve("status.json");
        if (!Files.exists(statusFile)) {
            if (isItem) {
                // Item Not found
                throw new NotFoundException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "JobNotFound", "Invalid request parameters")));
            }
        }

        return statusFile;

    }

    private void sendCreateJobItemResponse(final HttpServletResponse resp,
                                          final UriRequest uri,
                                          final String jobId) {

        // The collection URI ends in "/", so ".../dbca/jobs/" plus "abc/" gives
        // ".../dbca/jobs/abc/", which has the trailing slash the item template expects.
        final URI jobItemURI = uri.getURI().resolve(jobId + "/");

        resp.setStatus(HttpServletResponse.SC_CREATED);
        // Writes no body: the new item URI travels in the internal forward header, and the item is sent back from there.
        InternalHeaders.FORWARD.set(resp, jobItemURI.toString());
    }

    // Builds the link set for one job and serializes its JobStatus into the caller's generator. An
    // IOException while reading or writing is logged at fine level and the job is left out.
    private void writeJobItem(final HttpServletRequest req,
                              final UriRequest uri,
                              final Path jobDirectory,
                              final JsonGenerator json,
                              final boolean isItem) {

        final String pathSeparator = jobDirectory.getFileSystem().getSeparator();
        final String jobDirectoryName = jobDirectory.getFileName().toString();
        // Strips one trailing separator if present: "abc" stays "abc" and "abc/" becomes "abc".
        final String jobId = jobDirectoryName.endsWith(pathSeparator) ? jobDirectoryName.substring(0, jobDirectoryName.length() - 1) : jobDirectoryName;

        // Setup linked resources for the job item
        final Path statusFile = jobStatusFilePath(jobDirectory, isItem, jobId);

        if ( statusFile != null && Files.exists(statusFile)) {
            try {
                final JobStatus outputWrapper = JobUtils.getJobStatus(jobDirectory, this.jsonMapper);

                HyperlinkSet.Builder links = Hyperlinks.setBuilder();
                if (isItem) {
                    // Here the request URI is the item URI, e.g. ".../jobs/abc/", so "../"
                    // resolves to ".../jobs/" and "log" to ".../jobs/abc/log".
                    links.add("self", uri.getURI());
                    links.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
                    links.add("collection", uri.getURI().resolve("../"));

                    final ArrayList<String> dbcaTaskLog = outputWrapper.getDBCALog();
                    final Path dbcaLogPath = dbcaLogFilePath(dbcaTaskLog);
                    // The "related" log link is added only when the log file named in the DBCA
                    // output exists on disk.
                    if (dbcaLogPath != null && Files.exists(dbcaLogPath)) {
                        links.add("related", uri.getURI().resolve("log"));
                    }
                } else {
                   // In a collection the request URI is the collection, so each entry's self link
                   // is built from the directory-derived id.
                   links.add("self", uri.getURI().resolve(jobId + "/"));
                }
                // Add the linked resources to the job item
                outputWrapper.setLinks(links.build());

                jsonMapper.writeValue(json, outputWrapper);
            } catch (IOException ignore) {
                log.fine(ignore);
            }
        }
    }
}
