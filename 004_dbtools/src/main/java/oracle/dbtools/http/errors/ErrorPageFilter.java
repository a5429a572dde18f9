/*
 * Wraps the rest of the filter chain so that each request is timed and its outcome becomes a
 * response. After the chain runs, a response that still requires a body goes to
 * StatusResponseRenderer; any other response is just flushed. A throwable from the chain may first
 * be replaced by a 301 redirect when a trailing slash is missing. It is then logged by ErrorLogger
 * and rendered by ErrorPageRenderer. Both renderers receive the request's FINE-level log records
 * as trace text, along with the debug flag and external error path injected at construction.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.JDKLogFormatter;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Priority(ring=0, value = Integer.MAX_VALUE-1)
@Provides
public class ErrorPageFilter extends HttpFilter {
	@Inject
	ErrorPageFilter(Log log, @Named("debug.printDebugToScreen") boolean printDebugToScreen, @Named("error.externalPath") @Optional String externalErrorPath, TrailingSlashes trailingSlashes) {
		super();
		this.errorLogger = new ErrorLogger(log);
		this.printDebugToScreen = printDebugToScreen;
		this.externalErrorPath = externalErrorPath;
		this.trailingSlashes = trailingSlashes;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final Services services = requestScope(request);
		// Copy of the chain taken before chain.doFilter runs; the trailing-slash check receives
		// this copy rather than the chain used for dispatch.
		final FilterChain beforeDispatch = ((FilterChainImpl)chain).duplicate();
		final ExecutionTimers timers = services.acquire(ExecutionTimers.class);
		final RequestLogSink requestLog = services.acquire(RequestLogSink.class);
		final Log log = services.acquire(Log.class);
		final ResponseFlusher flusher = new ResponseFlusher(log, request);
		try {
			final ExecutionTiming timer = timers.timer(TimingPoints.request(request)).start();
			// The timer is stopped in finally, so a request that throws is still timed before the
			// catch below renders its error.
			try {
				chain.doFilter(request, response);
			} finally {
				timer.stop();
			}
			
			// Collected after the chain has run, so records logged while handling the request are
			// included.
			String trace = trace(requestLog);

			if(response instanceof ServletResponseState) {
				ServletResponseState state = (ServletResponseState) response;
				// When the response still needs a body, StatusResponseRenderer produces it and
				// returns early, so the flush below is skipped.
				if(state.requiresResponseBody()) {
					HasServletResponse renderer = new StatusResponseRenderer(errorLogger.log(), printDebugToScreen, externalErrorPath, trace);
					renderer.service(request, response);
					return;
				}
			}
			flusher.flushBuffer(response);
		} catch(final Throwable t) {
			final Throwable mapped = checkForMissingTrailingSlash(request, beforeDispatch, t);
			
			String trace = trace(requestLog);
			Throwable toLog = mapped;
			errorLogger.log(toLog);
			HasServletResponse renderer = new ErrorPageRenderer(errorLogger.log(), printDebugToScreen, externalErrorPath, trace, mapped);
			renderer.service(request, response);
		}
	}
	
	/**
	 * Only a ServletResponseException is checked. Its status and the pre-dispatch chain go to
	 * TrailingSlashes. A non-null location replaces the error with a 301 to that location;
	 * otherwise, and for any other throwable, t is returned unchanged.
	 */
	private Throwable checkForMissingTrailingSlash(HttpServletRequest request, final FilterChain chain, Throwable t) {
		Throwable error = t;
		if(t instanceof ServletResponseException) {
			ServletResponseException sre = (ServletResponseException) t;
			int status = sre.statusCode();
			String location = trailingSlashes.checkForMissingTrailingSlash(request, chain, status);
			if(location != null)
				error = new MovedPermanentlyException(location);
		}
		return error;
	}

	/**
	 * Formats each FINE-level record from the request log with LOG_FORMATTER and concatenates
	 * them; with no records the result is an empty string.
	 */
	private String trace(RequestLogSink requestLog) {
		Iterable<LogRecord> logs = requestLog.logs(Level.FINE);
		StringBuilder b = new StringBuilder();
		for(LogRecord lr : logs)
			b.append(LOG_FORMATTER.format(lr));
		String trace = b.toString();
		return trace;
	}
	
	private final ErrorLogger errorLogger;
	private final boolean printDebugToScreen;
	private final String externalErrorPath;
	private final TrailingSlashes trailingSlashes;
	private static final Formatter LOG_FORMATTER = new JDKLogFormatter.Builder().hideAll().build();
}
