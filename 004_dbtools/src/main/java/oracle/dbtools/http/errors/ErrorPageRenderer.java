/*
 * Renders a throwable as an HTTP error response. The constructor maps the throwable to a
 * ServletResponseException. service then resets the response and lets that exception set its own
 * headers and, if it chooses, its body. When the exception writes no body, service fills a
 * status-specific HTML template with the status code and message, escaped reasons, sign-in markup
 * and debug markup. HEAD and OPTIONS requests get an empty body instead.
 */
package oracle.dbtools.http.errors;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

public class ErrorPageRenderer extends ResponseRendererBase {
	public ErrorPageRenderer(Log log, boolean printDebugToScreen, String errorPathFolder, String trace, Throwable error) {
		// Converts the debug flag and folder path with the base class helpers, then delegates.
		this(log, tracingStatus(printDebugToScreen), externalErrorFolder(log, errorPathFolder), trace, error);
	}
	
	public ErrorPageRenderer(Log log, TracingStatus tracingStatus, File externalErrorsFolder, String trace, Throwable error) {
		super(log, tracingStatus, externalErrorsFolder);
		this.trace = trace;
		// Stored in mapped form so service can read a status code and reasons from it.
		this.error = ERROR_MAPPER.mapError(error);
	}

	@Override
	public boolean service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) resp;
		final String method = request.getMethod();
		final ResponseFlusher flusher = new ResponseFlusher(log, request);
		
		// A committed response can no longer be reset or given a new status, so the error is
		// logged and rethrown.
		if(response.isCommitted() && error != null) {
			log.severe("Could not generate servlet response from: " + error + " because response was already committed");
			log.severe(error);
			throw new ServletException(error);
		}
		
		final boolean supportsSignIn = supportsSignIn(error);
		final int status = error.statusCode();
		final UriRequest uri = uriRequest(request, response);
		
		try {
			// Clears the buffer, status and headers before the error writes its own status and
			// headers, such as Location or Allow.
			response.reset(); 
	
			// True means the exception wrote its own body, so the template step is skipped.
			final boolean hasBody = error.service(request, response);
			if(!hasBody) {
				// These methods get no body, only a zero content length.
				if(HttpMethod.HEAD.equals(method) || HttpMethod.OPTIONS.equals(method)) {
					response.setContentLength(0);
				} else {
					final LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
					final Template errorTemplate = errorTemplate(status, localePreference);
					// HTML is written only when the status allows a body and a template exists for
					// it; otherwise only the status and headers set by the error are sent.
					if(HttpStatusCode.hasBody(status) && errorTemplate != null) {
						response.setContentType(HTML.mediaType());
						final String reasonsHtml = reasons(localePreference, error.reasons());
						
						final String unauthorizedHtml = unauthorized(localePreference, uri, status, supportsSignIn);
						final String debugHtml = debug(localePreference, trace, error);
						final String html = errorTemplate.encode(
								"statusCode", Integer.toString(status),
								"statusMessage", HttpStatusCode.message(status),
								"reasons", reasonsHtml,
								"unauthorized", unauthorizedHtml,
								"debug", debugHtml
								);
						writeHtml(html, response);
					}
				}
			}
			flusher.flushBuffer(response);
		} catch(IOException e) {
			// An IOException from writing or flushing is handed to the flusher rather than
			// propagated.
			flusher.handleIOException(response, e);
		}
		
		// Always reports that the response has been handled.
		return true;
	}

	/**
	 * Each reason fills reason.html with its target and localized text, both HTML-escaped, and the
	 * results are concatenated; no reasons give an empty string.
	 */
	private String reasons(LocalePreference localePreference, Iterable<Reason> reasons) throws IOException {
		final Template reasonTemplate = reasonTemplate(localePreference);
		final StringBuilder reasonsText = new StringBuilder();
		for(final Reason reason : reasons) {
			reasonsText.append(reasonTemplate.encode("target", escapeHtml(reason.target()), "reason", escapeHtml(reason.toString(localePreference))));
		}
		final String reasonsHtml = reasonsText.toString();
		return reasonsHtml;
	}
	
	private Template reasonTemplate(LocalePreference localePreference) throws IOException {
		return template("reason.html");
	}
	
	private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();
	private final ServletResponseException error;
	private final String trace;
}
