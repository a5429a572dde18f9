/*
 * Outermost per-request handler. It times the request, fills in a default character encoding,
 * normalises the request and response, attaches the application's service scope to the request and
 * hands it to EntryPoint. Any Throwable from that work is logged and rendered as an error page on
 * the original response instead of propagating; an illegal URI is reported as a bad request.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorPageRenderer;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class EntryPointServlet implements WebApplicationRequestDispatcher {

  /**
   * Injected as optional and passed to the error page renderer.
   */
  private final String externalErrorPath;
  private final Log log;
  private final boolean printDebugToScreen;
  private final ExecutionTimers timers;

  @Inject
  EntryPointServlet(final Log log,
      final ExecutionTimers timers,
      @Named("debug.printDebugToScreen") final boolean printDebugToScreen,
      @Optional @Named("error.externalPath") final String externalErrorPath) {
    this.log = log;
    this.timers = timers;
    this.printDebugToScreen = printDebugToScreen;
    this.externalErrorPath = externalErrorPath;
  }

  public void service(final ServletConfig servletConfig, final HttpServletRequest request, final HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
    // Stopped in the outer finally, so the timing also covers logging and rendering any error
    // page.
    final ExecutionTiming timer = timers.timer(TimingPoints.request(request)).start();
    try {
      // Set only when the client sent no encoding; the servlet API applies it only if set before
      // the body or parameters are read.
      if (request.getCharacterEncoding() == null) {
        request.setCharacterEncoding(Text.defaultEncoding());
      }
      try {
        // Request normalization:
        final HttpServletRequest normalizedRequest = new NormalizedHttpServletRequest(request);

        // Throws IllegalStateException, caught below, when the servlet context holds no
        // application or the application has no services.
        final Services applicationScope = applicationScope(servletConfig);

        final ServletRequests requests = applicationScope.acquire(ServletRequests.class);
        final HttpServletRequest withServicesScope = requests.services(normalizedRequest, applicationScope);

        // Response normalization:
        final HttpServletResponse normalizedResponse = normalize(applicationScope, withServicesScope, response);

        final EntryPoint entryPoint = applicationScope.acquire(EntryPoint.class);
        entryPoint.service(servletConfig, withServicesScope, normalizedResponse);
      }
      catch (final Throwable e) {
        // Example: a URL containing illegal characters raises URIs.IllegalURIException, which is
        // replaced by a BadRequestException with a reason keyed "url".
        Throwable t = e;
        if (t instanceof URIs.IllegalURIException) {
          t = new BadRequestException(t, Reason.reason("url", new TranslatableMessage(HttpMessages.class, "IllegalCharacters", "")));
        }

        // Log:
        final ErrorLogger errors = new ErrorLogger(log);
        errors.log(t);

        // Render the error page:
        final HasServletResponse renderer = new ErrorPageRenderer(log, printDebugToScreen, externalErrorPath, "", t);
        // The error page is written against the original, unnormalised request and response.
        renderer.service(request, response);
      }
    }
    finally {
      timer.stop();
    }

  }

  /**
   * Reads the ApplicationContext stored as a servlet context attribute; both a missing context and
   * a missing service scope throw IllegalStateException.
   */
  private Services applicationScope(final ServletConfig servletConfig) {
    final ServletContext servletContext = servletConfig.getServletContext();
    final ApplicationContext app = (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
    if (app == null) {
      throw new IllegalStateException();
    }

    final Services applicationScope = app.services();
    if (applicationScope == null) {
      throw new IllegalStateException();
    }
    return applicationScope;
  }

  /**
   * Delegates to the HttpResponses service from the application scope, which receives both the
   * request and the response.
   */
  private HttpServletResponse normalize(final Services applicationScope, final HttpServletRequest request, final HttpServletResponse response) {
    final HttpResponses responses = applicationScope.acquire(HttpResponses.class);
    final HttpServletResponse normalized = responses.normalize(request, response);
    return normalized;
  }
}
