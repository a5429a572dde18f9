/*
 * Picks which servlet handles an HTTP request, then runs it. choose gathers the candidates, scores
 * them with a DispatchableChooser, and turns a wrong-method or no-match score into an exception.
 * The candidates are annotated servlet metadata plus DispatchableServlet instances built by the
 * request-scoped factory. dispatch adapts the chosen candidate to a DispatchableServlet, then
 * initialises it, runs the before-hooks, services the request and destroys it. A HEAD request
 * whose resource allows GET is served as GET into a response that discards the body; that
 * response's status and headers are then copied onto the real response.
 */
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.DispatchableServlets;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;

@Provides
public class Dispatcher {

  /**
   * Supplies the request helpers, dispatch hooks and content types used in dispatch, and is handed
   * to each DispatchableServletAdaptor that adapt builds.
   */
  private final DispatchableServletDependencies deps;
  private final Log log;
  private final ServletRequests servletRequests;
  private final DispatchableServlets servlets;

  @Inject
  public Dispatcher(final Log log,
      final DispatchableServlets servlets,
      final DispatchableServletDependencies deps) {
    this.log = log;
    this.deps = deps;
    this.servlets = servlets;
    // Built once per Dispatcher from deps.requests(); factory() uses it to find each request's
    // service scope.
    servletRequests = new ServletRequests(deps.requests());
  }

  /**
   * Returns the best-scoring candidate, or throws when the score shows the request cannot be
   * served. Example: a POST to a resource whose score lists allowed methods [GET] throws
   * MethodNotAllowedException carrying [GET].
   */
  public ChosenDispatcher<ServletRequest> choose(final HttpServletRequest request) {
    // Choose request dispatcher
    final Iterable<Dispatchable<ServletRequest> > metadata = servletMetaData(request);
    // A new chooser is built on every call, over the candidate list just assembled for this
    // request.
    final DispatchableChooser<ServletRequest> chooser = new DispatchableChooser<ServletRequest> (log, metadata);
    final ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
    final DispatchScore score = chosen.score();

    // Make sure request was successfully handled:
    if (!HttpMethod.OPTIONS.equals(request.getMethod()) &&
        !HttpMethod.HEAD.equals(request.getMethod()) &&
        score instanceof HasAllowedMethods) {
      final HasAllowedMethods incorrectMethodScore = (HasAllowedMethods) score;
      // A null or empty allowed-method list is not reported as 405, and in that case the chosen
      // candidate is returned without the match check below.
      if (!NullOrEmpty.nullOrEmpty(incorrectMethodScore.allowedMethods())) {
        log.fine("Attempted to invoke resource with incorrect HTTP method, allowed methods:" +
            incorrectMethodScore.allowedMethods());
        throw new MethodNotAllowedException(incorrectMethodScore.allowedMethods());
      }
    }
    else if (!score.isMatch()) {
      log.fine("Could not find any dispatcher to handle request:\n" + request);
      // The exception carries the full candidate list that was scored.
      throw new DispatcherNotFoundException(metadata);
    }

    return chosen;
  }

  /**
   * Choose an appropriate DispatchableServlet, pass it the request, and
   * copy the data it wrote across into the final output.
   * @param config servlet configuration
   * @param request http request
   * @param response http response to write against
   * @throws ServletException
   * @throws IOException
   */
  public void dispatch(final ServletConfig config, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // Everything in dispatch sits inside this try; the outer catch rethrows ServletException,
    // IOException, RuntimeException and Error as their own types.
    try {
      final ChosenDispatcher<ServletRequest> chosen = choose(request);
      final DispatchScore score = chosen.score();

      // The same request-scoped factory that choose used; adapt uses it to instantiate annotated
      // servlet classes.
      final Factory factory = factory(request);
      final Dispatchable<ServletRequest> dispatcher = chosen.dispatcher();

      final DispatchHooks hooks = deps.hooks();

      final DispatchableServlet servlet = adapt(dispatcher, factory);

      // adapt returns null when an annotated servlet class cannot be instantiated.
      if (servlet == null) {
        // We can't instantiate the object, report internal failure:
        throw new InternalServerException();
      }
      // init precedes service; the matching destroy is in the finally block below.
      servlet.init(config);

      // Deal with HEAD requests:
      final HttpRequests requests = deps.requests();
      // Exposes the chosen score to the rebuilt request under this attribute name.
      final HttpServletRequestBuilder modifiedRequest = requests.modify(request)
          .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score);

      HttpServletResponse resp = response;
      // Example: a HEAD whose score allows GET and PUT is rewritten to GET, and its output goes to
      // a NullServletResponse. A HEAD whose score reports no allowed methods is dispatched
      // unchanged as HEAD.
      if (isHeadRequest(request, score)) {
        // Serve HEAD as GET, writing into a response that discards the body
        modifiedRequest.method(HttpMethod.GET.method());
        resp = new NullServletResponse(request, deps.contentTypes());
      }

      final HttpServletRequest withScore = modifiedRequest.build();
      try {
        // Run the pre-dispatch hooks; a null result means the servlet is skipped
        final HttpServletRequest preprocessed = hooks.before(servlet, withScore, resp);
        if (preprocessed != null) {
          // Service the request:
          servlet.service(score, preprocessed, resp);

          // Copy status and headers across for HEAD requests:
          if (resp != response) {
            final NullServletResponse silentResponse = (NullServletResponse) resp;
            final int status = silentResponse.getStatus();
            final EntityHeaders headers = silentResponse.getHeaders();
            for (final Map.Entry<CharSequence, String> header : headers.entries()) {
              response.addHeader(header.getKey().toString(), header.getValue());
            }
            // Headers are added first; the status is then taken from the discarding response.
            response.setStatus(status);
          }
        }
      }
      catch (final ServletResponseException e) {
        // check if servlet is able to handle errors
        ErrorResponseHandler errorHandler;
        // handled becomes true only when the servlet implements ErrorResponseHandler, the status
        // code counts as an error, and onError reports success.
        boolean handled = false;
        if (servlet instanceof ErrorResponseHandler) {
          errorHandler = (ErrorResponseHandler) servlet;
          int statusCode = e.statusCode();
          if (HttpStatusCode.isError(statusCode)){
            // onError receives withScore rather than the hook-processed request, and always the
            // caller's original response, even for HEAD.
            handled = errorHandler.onError(withScore, response, statusCode, e);
          }
        }
        if (!handled) {
          // Unhandled errors propagate to the outer catch, which rethrows them unchanged.
          throw e;
        }
      }
      finally {
        // destroy runs even when the hooks skip servicing or an exception escapes.
        servlet.destroy();
      }
    }
    catch (final Throwable t) {
      if (t instanceof ServletException) {
        throw (ServletException)t;
      }

      if (t instanceof IOException) {
        throw (IOException)t;
      }

      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }

      throw (Error)t;
    }
  }

  /**
   * Candidates that are already DispatchableServlet instances are returned as they are. Otherwise
   * the candidate is taken as DispatchMetaData, its servlet class is looked up in
   * annotatedServlets, instantiated through the factory and wrapped in an adaptor. Returns null
   * when the factory yields null or an IllegalArgumentException is thrown; dispatch turns that
   * null into InternalServerException.
   */
  private DispatchableServlet adapt(final Dispatchable<ServletRequest> chosen, final Factory factory) {
    if (chosen instanceof DispatchableServlet) {
      return (DispatchableServlet) chosen;
    }

    try {
      // Every non-servlet candidate from servletMetaData is a key of annotatedServlets, so this
      // lookup maps it back to its class.
      final DispatchMetaData metadata = (DispatchMetaData) chosen;

      final Class<?> provider = servlets.annotatedServlets().get(metadata);
      final Servlet servlet = (Servlet) factory.newInstance(provider);
      if (servlet == null) {
        return null;
      }

      return new DispatchableServletAdaptor(metadata, servlet, deps);
    }
    catch (final IllegalArgumentException e) {
      // Log it and continue.
      log.severe(e);
      return null;
    }
  }

  /**
   * Each call acquires the Factory afresh from the request's service scope; choose and dispatch
   * both call it for the same request.
   */
  private Factory factory(final HttpServletRequest request) {
    final Services requestScope = servletRequests.services(request);
    final Factory factory = requestScope.acquire(Factory.class);
    return factory;
  }

  /**
   * Returns true as soon as GET appears among the allowed methods, and false for an empty list.
   */
  private boolean hasGetHandler(final HasAllowedMethods score) {
    for (final String method : score.allowedMethods()) {
      if (HttpMethod.GET.equals(method)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only for a HEAD request whose score lists GET as allowed; this is the case served as GET.
   */
  private boolean isHeadRequest(final HttpServletRequest request, final DispatchScore score) {
    return HttpMethod.HEAD.equals(request.getMethod()) && score instanceof HasAllowedMethods && hasGetHandler((HasAllowedMethods) score);
  }

  /**
   * Builds the candidate list: every annotated servlet's metadata first, then a fresh instance of
   * each dispatchable servlet class that the factory can create.
   */
  private Iterable<Dispatchable<ServletRequest>> servletMetaData(final HttpServletRequest request) {
    final Factory factory = factory(request);

    final List<Dispatchable<ServletRequest>> all = new ArrayList<Dispatchable<ServletRequest>>();

    final ImmutableSet<DispatchMetaData> annotatedServlets = servlets.annotatedServlets().keySet();
    for (final Dispatchable<ServletRequest> metadata : annotatedServlets) {
      all.add(metadata);
    }

    final Iterable<Class<? extends DispatchableServlet>> dispatchableServlets = servlets.dispatchableServlets();
    for (final Class<? extends DispatchableServlet> dispatchable : dispatchableServlets) {
      try {
        final DispatchableServlet servlet = (DispatchableServlet) factory.newInstance(dispatchable);
        // A null from the factory is skipped rather than added as a candidate.
        if (servlet != null) {
          all.add(servlet);
        }
      }
      catch (final DependencyInjectionException e) {
        // Skip servlets whose dependencies are unavailable, just log it and continue.
        log.finest("Ignoring: " + dispatchable.getCanonicalName() + " due to unavailable dependency: " + e.getMessage());
        // A class whose dependencies cannot be injected is left out of the candidates instead of
        // failing the whole request.
        log.finest(e);
      }
    }

    return all;
  }
}
