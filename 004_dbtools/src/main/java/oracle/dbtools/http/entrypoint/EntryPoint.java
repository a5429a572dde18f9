/*
 * Runs one HTTP request through per-request setup and the filter chain. service first applies the
 * trailing-slash check, then calls requestStartup on every RequestLifecycle component from the
 * application scope. It then builds a bootstrap service scope holding a per-request log sink,
 * timer report, timers and preferred locale, and attaches that scope to the request. The filter
 * chain ends in FilteredServlet, which looks up the Dispatcher from the filtered request's scope
 * and dispatches. Closing the bootstrap scope and tearing down the lifecycle components happen in
 * finally blocks, so both run even when filtering throws.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimerReport;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.LogTimerReport;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

@Provides
public class EntryPoint {

  private final TrailingSlashes trailingSlashes;
  private final ServletRequests requests;

  @Inject
  EntryPoint(final TrailingSlashes trailingSlashes, final ServletRequests requests) {
    this.trailingSlashes = trailingSlashes;
    this.requests = requests;
  }

  public void service(final ServletConfig config, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // Bounce the request if there is the potential for it to be ambiguous:
    trailingSlashes.checkTrailingSlashOnContextPath(request);

    // Find application scope
    final Services applicationScope = requests.services(request);

    // Let any request-scoped components start up
    requestStartup(applicationScope);
    // Teardown sits in this outer finally, so it follows requestStartup even when bootstrapping
    // itself fails.
    try {
      // Do any preparation necessary to get the request ready
      final HttpServletRequest bootstrapped = bootstrapRequest(request, applicationScope);

      // The scope read back here is the bootstrap scope attached by bootstrapRequest; it is closed
      // after filtering and before lifecycle teardown.
      final Services bootstrappedScope = requests.services(bootstrapped);
      try {
        // Run the request through the filter chain
        final Filters filters = bootstrappedScope.acquire(Filters.class);
        filters.filter(new FilteredServlet(config, requests), bootstrapped, response);
      }
      finally {
        bootstrappedScope.close();
      }
    }
    finally {
      requestTeardown(applicationScope);
    }
  }

  /**
   * Reads the application-wide timers, log sink, locale preferences and ECID helper, then
   * registers per-request values in an extended scope. Those values are the LogSink and
   * RequestLogSink (one shared instance), the ExecutionTimerReport, the ExecutionTimers, the
   * Locale and the LocalePreference.
   */
  private HttpServletRequest bootstrapRequest(final HttpServletRequest request, final Services applicationScope) {
    final ExecutionTimers timers = applicationScope.acquire(ExecutionTimers.class);
    final LogSink sink = applicationScope.acquire(LogSink.class, DependencyConstraints.NO_CONSTRAINTS);
    final LocalePreferences prefs = applicationScope.acquire(LocalePreferences.class);

    final Services.Builder bootstrapScope = applicationScope.extend();

    final ECIDs ecids = applicationScope.acquire(ECIDs.class);
    // The ECID read back from the returned request is the one the request log sink appends to
    // every record.
    final HttpServletRequest withEcid = ecids.addEcid(request);
    final ECID ecid = ecids.ecid(withEcid);

    // The same named flag EntryPointServlet receives; it sets the level from which RequestLogSink
    // treats records as loggable.
    final boolean printDebugToScreen = applicationScope.acquire(Boolean.TYPE, DependencyConstraints.named("debug.printDebugToScreen"));
    final RequestLogSink requestLogSink = new RequestLogSink(request, ecid, printDebugToScreen, sink);

    // Timing events flow through RequestExecutionTimerReport into a LogTimerReport that writes to
    // the request log sink.
    final ExecutionTimerReport delegate = new LogTimerReport(requestLogSink);
    final RequestExecutionTimerReport requestTimerReport = new RequestExecutionTimerReport(delegate);

    // Registering one instance under both LogSink and RequestLogSink means either lookup in this
    // scope yields the same record store.
    bootstrapScope.set(LogSink.class, requestLogSink, DependencyConstraints.NO_CONSTRAINTS);
    bootstrapScope.set(RequestLogSink.class, requestLogSink, DependencyConstraints.NO_CONSTRAINTS);
    bootstrapScope.set(ExecutionTimerReport.class, requestTimerReport, DependencyConstraints.NO_CONSTRAINTS);

    // A copy of the application timers whose report is replaced by the per-request report.
    final ExecutionTimers requestTimers = timers.modify().report(requestTimerReport).build();
    bootstrapScope.set(ExecutionTimers.class, requestTimers, DependencyConstraints.NO_CONSTRAINTS);

    final LocalePreference localePreference = prefs.preference(request);
    // Only the first locale preference is stored as Locale; the full preference is stored
    // alongside.
    final Locale preferred = localePreference.firstPreference();
    bootstrapScope.set(Locale.class, preferred, DependencyConstraints.NO_CONSTRAINTS);
    bootstrapScope.set(LocalePreference.class, localePreference, DependencyConstraints.NO_CONSTRAINTS);

    // Request scoped object creation:
    final Services bootstrappedScope = bootstrapScope.build("requestBootstrap");

    // Publish updated HttpServletRequest:
    return  requests.services(withEcid, bootstrappedScope);
  }

  /**
   * Calls requestStartup on each RequestLifecycle component acquired from the application scope;
   * requestTeardown below acquires the same type in the same way.
   */
  private void requestStartup(final Services applicationScope) {
    for (final RequestLifecycle perRequest : applicationScope.acquireAll(RequestLifecycle.class, DependencyConstraints.NO_CONSTRAINTS, true)) {
      perRequest.requestStartup();
    }
  }

  private void requestTeardown(final Services applicationScope) {
    for (final RequestLifecycle perRequest : applicationScope.acquireAll(RequestLifecycle.class, DependencyConstraints.NO_CONSTRAINTS, true)) {
      perRequest.requestTeardown();
    }
  }

  /**
   * Final stage of the filter chain, handing filtered requests to the Dispatcher; init and destroy
   * do nothing, and getServletConfig returns the config it was built with.
   */
  private static final class FilteredServlet implements Servlet {

    private final ServletConfig config;
    private final ServletRequests requests;

    FilteredServlet(final ServletConfig config, final ServletRequests requests) {
      this.config = config;
      this.requests = requests;
    }

    @Override
    public void destroy() {
    }

    @Override
    public ServletConfig getServletConfig() {
      return config;
    }

    @Override
    public String getServletInfo() {
      return getClass().getName();
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
      // Return immediately.
    }

    @Override
    public void service(final ServletRequest req, final ServletResponse res) throws ServletException, IOException {
      // Expects the filters to pass on HTTP request and response objects; any other type would
      // fail these casts.
      final HttpServletRequest filteredRequest = (HttpServletRequest) req;
      final HttpServletResponse filteredResponse = (HttpServletResponse) res;

      // The scope comes from the filtered request, so the Dispatcher is acquired from the
      // per-request bootstrap scope.
      final Services requestScope = requests.services(filteredRequest);
      final Dispatcher dispatcher = requestScope.acquire(Dispatcher.class);
      dispatcher.dispatch(getServletConfig(), filteredRequest, filteredResponse);
    }
  }
}
