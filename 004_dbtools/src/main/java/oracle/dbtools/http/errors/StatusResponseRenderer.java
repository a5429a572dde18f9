package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Rendering error page to accompany a status response, i.e. one where a servlet
 * has already carried out some or all of a response, such as something like
 * "304 Not Modified".
 * 
 * If a template is available for the status code it will attempt to use it,
 * otherwise it will use a more generic template.
 * 
 */
class StatusResponseRenderer extends ResponseRendererBase {

    @Override
    public boolean service(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        // not committed yet, so still cancelable, and we can reset it
        if (!response.isCommitted()) {
            // Fixed at false, so the sign-in section is always empty on this path.
            boolean supportsSignIn = false;
            // Status, headers and URI are read before reset(), which clears the status and headers
            // already set on the response.
            int status = status(response);
            EntityHeaders headers = headers(response);
            UriRequest uri = uriRequest(request, response);
            response.reset();
            LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
            Template errorTemplate = errorTemplate(status, localePreference);

            response.setContentType(HTML.mediaType());
            response.setStatus(status);

            String unauthorizedHtml = unauthorized(localePreference, uri, status, supportsSignIn);
            // The configured trace string is shown only when tracing is enabled, and no throwable
            // is available here.
            String debugHtml = debug(localePreference, this.trace, null);

            String html = errorTemplate.encode(
                    STATUS_CODE, Integer.toString(status),
                    STATUS_MESSAGE, HttpStatusCode.message(status),
                    REASONS, "",
                    UNAUTHORIZED, unauthorizedHtml,
                    DEBUG, debugHtml);

            // Restores the headers captured before reset(), casting each value to String.
            for (String header : headers.headerNames()) {
                for (Object value : headers.values(header)) {
                    response.addHeader(header, (String) value);
                }
            }

            writeHtml(html, response);
            // Flushing commits the response. True is returned whether or not a page was written.
            response.flushBuffer();
        }
        return true;
    }

    /**
     * Copies every header value. A response that is not a ServletResponseState yields an empty
     * set.
     */
    private EntityHeaders headers(HttpServletResponse response) {
        EntityHeaders headers;
        EntityHeaders.Builder entityHeaders = Entities.headers();

        if (response instanceof ServletResponseState) {
            ServletResponseState state = (ServletResponseState) response;
            Collection<String> headerNames = state.getHeaderNames();
            for (String headerName : headerNames) {
                Collection<String> values = state.getHeaders(headerName);
                for (String value : values) {
                    entityHeaders.add(headerName, value);
                }
            }
        }

        headers = entityHeaders.build();
        return headers;
    }

    /**
     * Assumes the response is a ServletResponseState; any other type fails with
     * ClassCastException.
     */
    private int status(HttpServletResponse response) {
        int status = ((ServletResponseState) response).getStatus();
        return status;
    }

    /**
     * @param printToBrowser
     *            whether to print to the browser, or not
     * @param externalErrorPath
     *            the path to folder containing files containing external error
     *            pages
     * @param trace
     *            the trace to the screen if 'printToBrowser' set to {@code true}
     */
    StatusResponseRenderer(Log log, boolean printToBrowser, String externalErrorPath, String trace) {
        super(log, printToBrowser, externalErrorPath);
        this.trace = trace;
    }

    private final String trace;
}
