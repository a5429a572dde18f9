/*
 * Serves JSON views of the shared Statistics singleton on three routes: a summary, a list of
 * recorded errors and a list of log messages. The last two can also be cleared with DELETE. doGet
 * and doDelete switch on the name of the path template that matched the request. Each render
 * method takes one report snapshot from Statistics.getInstance().getReport(), sets a JSON content
 * type, and streams the output through a JSONWriter over the response writer, closing it in a
 * finally block. The summary also carries links to the errors and log routes, resolved from the
 * request URI. Every route needs the configuration privilege.
 */
package oracle.dbtools.apex.statistics;

import java.io.IOException;
import java.math.BigDecimal;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides( HttpServlet.class )
@Dispatches({
    // The names given here are the keys that doGet and doDelete switch on, so renaming one means
    // changing the matching case label too.
    @PathTemplate(name="statistics", value="/_/statistics/", methods="GET"),
    @PathTemplate(name="errors", value="/_/statistics/errors", methods={"GET", "DELETE"}),
    @PathTemplate(name="log", value="/_/statistics/log", methods={"GET","DELETE"})
})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Configurations")
public class ModApexStats extends HttpServlet {

    // Factory for the JSONWriter each render method wraps around the response writer.
    private final JSONStreams json;
    // Used per request to find which of the three declared templates matched.
    private final PathTemplates routes;

    private static final long serialVersionUID = 2153081302319159066L;


    // Both collaborators are supplied by injection.
    @Inject ModApexStats( PathTemplates routes, JSONStreams json ) {
        this.routes = routes;
        this.json = json;
    }


    @Override
    protected void doDelete( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException {

        // Only the errors and log routes declare DELETE, so these two cases clear the matching
        // store and answer 204 with no body.
        PathTemplateMatch match = routes.matchedTemplate(request);
        switch(match.name() ) {
            case "errors": {
                Statistics.getInstance().clearErrorMessages();
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
            break;

            case "log": {
                Statistics.getInstance().clearLogging();
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
            break;

            // Reached for the summary route, which allows only GET, so the exception names GET as
            // the permitted method.
            default: throw new MethodNotAllowedException("GET");
        }
    }

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException {

        PathTemplateMatch match = routes.matchedTemplate(request);
        switch(match.name() ) {
            case "errors": renderErrors(request, response);
            break;
            case "log": renderLog(request, response);
            break;
            // Covers the summary route, the only GET route without its own case.
            default: renderStatistics(request, response);
        }
    }

    private void renderErrors( HttpServletRequest request, HttpServletResponse response ) throws IOException {

        Statistics.Report report = Statistics.getInstance().getReport();
        JSONWriter json = null;

        response.setContentType(ContentTypes.JSON.mediaType());

        try {
            json = this.json.jsonWriter(response.getWriter());
            json.startObject();
            json.propertyName("items");
            json.startArray();
                // Errors are written in the reverse of the order the report returns them.
                for ( ErrorMessage error : Iterables.reverse(report.getErrors()) ) {
                    json.startObject();
                    // The error date is written through its millisecond value as a formatted
                    // timestamp string.
                    json.property("time_stamp", Timestamps.toString(error.getDate().getTime()));
                    json.property("message",error.getMessage());
                    json.endObject();
                }
            json.endArray();
            json.endObject();
        } finally  {
            // Runs even if writing fails partway, so the writer is always closed once it has been
            // created.
            Closeables.close(json);
        }
    }

    private void renderLog( HttpServletRequest request, HttpServletResponse response ) throws IOException {

        Statistics.Report report = Statistics.getInstance().getReport();
        JSONWriter json = null;

        response.setContentType(ContentTypes.JSON.mediaType());

        try {

            json = this.json.jsonWriter(response.getWriter());

            json.startObject();
            json.propertyName("items");
            json.startArray();
            // Logs are plain strings, each wrapped as an object with a single message property, in
            // the reverse of the report's order.
            for (String msg : Iterables.reverse(report.getLogs())) {
                json.startObject();
                json.property("message", msg);
                json.endObject();
            }
            json.endArray();
            json.endObject();
        } finally  {
            Closeables.close(json);
        }
    }

    // All figures come from the single report taken at the start, so they describe one moment and
    // are not read live while writing.
    private void renderStatistics( HttpServletRequest request, HttpServletResponse response ) throws IOException {

        Statistics.Report report = Statistics.getInstance().getReport();
        UriRequest uri = UriRequest.uriRequest(request);
        JSONWriter json = null;

        response.setContentType(ContentTypes.JSON.mediaType());

        try {
            json = this.json.jsonWriter(response.getWriter());
            json.startObject();

            json.property("report_time", Timestamps.toString(report.getReportTime()));
            json.propertyName("uptime").value(report.getUptime());
            json.propertyName("pages_served").value(report.getPagesServed());
            json.propertyName("bytes_sent").value(report.getBytesSent());
            json.propertyName("total_errors").value(report.getTotalErrors());
            json.propertyName("total_files").value(report.getTotalFiles());
            json.propertyName("security_cache_size").value(report.getSecurityCacheSize());
            json.propertyName("security_cache_max_entries").value(report.getSecurityCacheMaxEntries());

            // A cache size of -1 leaves out both cache_size and cache_max_entries, so clients must
            // allow for both fields being absent.
            if ( report.getCacheSize() != -1 ) {
                json.propertyName("cache_size").value(report.getCacheSize());
                json.propertyName("cache_max_entries").value(report.getCacheMaxEntries());
            }

            json.propertyName("active_requests").value(report.getActiveRequests());

            json.propertyName("total_times");
            timingsAsJson(json, report.getTotalTimes());

            json.propertyName("db_times");
            timingsAsJson(json, report.getDbTimes());

            // The links are built from the current request, so they follow whatever host and path
            // the client used.
            json.property("errors", uri.resolveLocation("errors"));
            json.property("log", uri.resolveLocation("log"));

            json.endObject();
        } finally  {
            Closeables.close(json);
        }
    }

    // Writes a nested object for one Timings value. The total is converted through BigDecimal to a
    // long and the other four to doubles, so a total of 1500 appears as 1500 and a minimum of 3 as
    // 3.0.
    private void timingsAsJson( JSONWriter json, Statistics.Timings timings ) {
        json.startObject();
        json.propertyName("total").value(new BigDecimal(timings.getTotal()).longValue());
        json.propertyName("minimum").value(new BigDecimal(timings.getMinimum()).doubleValue());
        json.propertyName("average").value(timings.getAverage().doubleValue());
        json.propertyName("median").value(timings.getMedian().doubleValue());
        json.propertyName("maximum").value(new BigDecimal(timings.getMaximum()).doubleValue());
        json.endObject();
    }
}
