/*
 * Shared support for the HTML error pages that subclasses render. Templates come from class
 * resources, or from an external folder that can hold a page per status code. The debug section is
 * filled only when tracing is enabled, and a sign-in redirect fragment is built only for a 401.
 * The constants below are the placeholder keys passed to Template.encode. A subclass typically
 * resolves the request URI and locale, picks a template, fills it and writes the result with
 * writeHtml, which sets the content type and length.
 */
package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Base class for rendering HTML error pages, such as pages for server errors,
 * pages for errors the user can act on (e.g. {@code 401}), and pages to
 * accompany a status response. If an external template is available for the
 * status code it will be used, otherwise a more generic template is used.
 */
abstract class ResponseRendererBase implements HasServletResponse {

    protected final Log log;
    /**
     * Fixed at construction; debug checks it on every call to decide whether trace output reaches
     * the page.
     */
    protected final TracingStatus tracing;

    /**
     * Handles per-status template lookup; it receives a null folder when no path was configured or
     * the path could not be resolved.
     */
    private final ExternalErrorPages externalErrorPages;

    /**
     * A bad folder path is logged by externalErrorFolder and turned into a null folder, so
     * construction itself does not fail on it.
     */
    protected ResponseRendererBase(Log log,
            boolean printDebugToScreen,
            String errorFolderPath) {
        this(log, tracingStatus(printDebugToScreen), externalErrorFolder(log, errorFolderPath));
    }

    protected ResponseRendererBase(Log log,
            TracingStatus tracing,
            File externalErrorsFolder) {
        this.log = log;
        this.tracing = tracing;
        this.externalErrorPages = new ExternalErrorPages(log, externalErrorsFolder);
    }

    protected String escapeHtml(String text) {
        return Text.escapeHtml(text);
    }

    /**
     * Returns an empty string unless tracing is ENABLED, so a template can always receive the
     * DEBUG value. When enabled, it fills debug.html with the HTML-escaped trace log and the
     * escaped stack trace of error, using an empty stack trace when error is null.
     */
    protected String debug(LocalePreference localePreference,
            String traceLog,
            Throwable error) throws IOException {
        String html;
        if (TracingStatus.ENABLED == this.tracing) {
            Template debugTemplate = debugTemplate(localePreference);
            String stackTrace = (null == error) ? "" : escapeHtml(Throwables.stackTrace(error));
            html = debugTemplate.encode(
                    LOG, escapeHtml(traceLog),
                    STACK_TRACE, stackTrace);
        } else {
            html = "";
        }
        return html;
    }

    /**
     * Prefers the external page for this status code and locale preference, and falls back to the
     * bundled error.html resource when the lookup returns null.
     */
    protected Template errorTemplate(int statusCode, LocalePreference locales)
            throws IOException {
        Template template = externalErrorPages.template(statusCode, locales);
        if (null == template) {
            template = template("error.html");
        }
        return template;
    }

    /**
     * Only PlainUnauthorizedException opts out of the sign-in link. Every other error returns
     * true, even a non-401 one, because unauthorized checks the status code itself.
     */
    protected boolean supportsSignIn(ServletResponseException error) {
        boolean supportsSignIn = !(error instanceof PlainUnauthorizedException);
        return supportsSignIn;
    }

    /**
     * The name has no leading slash, so it resolves relative to the package of the concrete
     * runtime class. The stream is read fully into a string and closed in finally, even if reading
     * or template parsing throws.
     */
    protected Template template(String filename) throws IOException {
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(filename);
            String text = StreamCopy.string(in);
            Template template = new Template(text);
            return template;
        } finally {
            Closeables.close(in);
        }
    }

    /**
     * Every case other than a 401 with sign-in supported yields an empty string. For that case,
     * unauthorized.html gets a redirect whose r value is built in order: the encoded path info
     * without its leading slash, then an encoded '?' and encoded query string when a query exists.
     * For example, path /a/b with query x=1 gives the encoded forms of "a/b", "?" and "x=1"
     * appended in turn.
     */
    protected String unauthorized(LocalePreference localePreference,
            UriRequest uri,
            int statusCode,
            boolean supportsSignIn) throws IOException {
        String unauthorized;
        if ((401 == statusCode) && supportsSignIn) {
            Template unauthorizedPage = template("unauthorized.html");
            StringBuilder redirect = new StringBuilder();
            redirect.append(uri.resolveLocation("^/sign-in/"));
            redirect.append("?r=");
            String path = uri.getPathInfo();
            // Only a single leading slash is removed.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            redirect.append(URLEncoding.encode(path));
            String queryString = uri.getQueryString();
            if (null != queryString) {
                // Encoding the '?' and the query keeps their '&' and '=' from becoming parameters
                // of the sign-in URL, so the whole original location stays inside r.
                redirect.append(URLEncoding.encode("?"));
                redirect.append(URLEncoding.encode(queryString));
            }
            unauthorized = unauthorizedPage.encode("redirect", redirect.toString());
        } else {
            unauthorized = "";
        }
        return unauthorized;
    }

    /**
     * The casts require HTTP servlet objects. When the response is a ServletResponseState carrying
     * the internal context-path header, that context path replaces the request's own, so locations
     * resolved from the result use it.
     */
    protected UriRequest uriRequest(ServletRequest req, ServletResponse resp) {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        UriRequest uri = UriRequest.uriRequest(request);
        if (response instanceof ServletResponseState) {
            String contextPath = InternalHeaders.CONTEXT_PATH.get(response);
            if (null != contextPath) {
                uri = uri.modify().contextPath(contextPath).build();
            }
        }
        return uri;
    }

    /**
     * The string is converted to bytes once so that Content-Length matches exactly what is
     * written. Content type and length are set before the body so they go out as headers.
     */
    protected void writeHtml(String html, HttpServletResponse response) throws IOException {
        byte[] bytes = Text.getBytes(html);
        response.setContentType(HTML.mediaType());
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    private Template debugTemplate(LocalePreference localePreference) throws IOException {
        String filename = "debug.html";
        Template debugTemplate = template(filename);
        return debugTemplate;
    }

    /**
     * Returns null for a null or empty path, and also when resolving the path throws. Such a
     * failure is logged as severe with the path and the cause, and is not rethrown.
     */
    protected static File externalErrorFolder(Log log, String path) {
        File folder = null;
        try {
            if (!NullOrEmpty.nullOrEmpty(path)) {
                folder = Files.file(path);
            }
        } catch (Throwable t) {
            log.severe("Could not configure external path: " + path);
            log.severe(t);
        }
        return folder;
    }

    protected static TracingStatus tracingStatus(boolean printDebugToScreen) {
        return printDebugToScreen ? TracingStatus.ENABLED : TracingStatus.DISABLED;
    }

    /**
     * Subclasses set this as the content type of every rendered page.
     */
    protected static final ContentType HTML = ContentType.contentType("text/html");

    /**
     * Placeholder names that subclasses fill in their error templates.
     */
    protected static final String DEBUG = "debug";
    protected static final String REASONS = "reasons";
    protected static final String STATUS_CODE = "statusCode";
    protected static final String STATUS_MESSAGE = "statusMessage";
    protected static final String UNAUTHORIZED = "unauthorized";

    /**
     * Placeholders filled only in debug.html, by debug.
     */
    private static final String LOG = "log";
    private static final String STACK_TRACE = "stackTrace";
}
