/*
 * Serves PL/SQL gateway requests as a dispatchable servlet: canDispatch claims requests that
 * PLSQLRequests matches, and service checks CORS against the returned score, wraps the response
 * and routes by HTTP method. Each method handler builds a ModApexContext, stores it on a rebuilt
 * request under CTX, initialises its OWA, authenticates and validates through Security, and lets
 * registered pre-processors claim the request before falling back to handleRequest. handleRequest
 * executes the procedure, maps OWA error codes to HTTP exceptions, applies headers and writes the
 * page. Failures leave as thrown exceptions, and each handler closes its context in a finally
 * block.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.listener.icap.UnavailableException;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Provides(DispatchableServlet.class)

@Priority(Integer.MAX_VALUE)
public class ModApex extends HttpServlet implements DispatchableServlet {

  /**
   * Handed to every ModApexContext built in initCtx.
   */
  private final Configuration conf;

  /**
   * Connection injected under the name "plsql" and shared by every context this servlet creates.
   */
  private final Connection conn;

  /**
   * Used only by validateCorsPolicy to check requests against the dispatch score's constraints.
   */
  private final CrossOriginRequests cors;

  private final Log log;

  /**
   * Used to rebuild the incoming request with the CTX attribute attached.
   */
  private final HttpRequests requests;
  
  /**
   * Passed into each new context, next to the configuration and connection.
   */
  private final ValidatedProceduresCache validatedProcedureCache; 

  private static final long serialVersionUID = 5890874979645864673L;

  /**
   * DispatchableServlet Constructor
   * 
   * @param log
   *          Logger
   * @param requests
   *          Http Requests
   * @param cors
   *          cross origin objects
   * @param conf
   *          configuration
   * @param validatedProcedureCache
   *          cache for validated procedures
   * @param conn
   *          database connection 
   */
  @Inject
  ModApex(Log log, HttpRequests requests, CrossOriginRequests cors, Configuration conf, ValidatedProceduresCache validatedProcedureCache, @Named("plsql") Connection conn) {
    this.log = log;
    this.requests = requests;
    this.cors = cors;
    this.conf = conf;
    this.validatedProcedureCache = validatedProcedureCache; 
    this.conn = conn;
  }

  /**
   * The score returned here is the one later passed to service, so its priority and deny-all CORS
   * policy travel with the request.
   */
  @Override
  public DispatchScore canDispatch(ServletRequest request) {

    if (PLSQLRequests.matches(request))
      return new PLSQLDispatchScore();

    return DispatchScore.CANNOT_DISPATCH;
  }


  /**
   * CORS is validated before the casts and before any context exists. HEAD is routed to doGet, and
   * handleRequest then suppresses the body. Any other method, such as PUT, is rejected with an
   * exception listing GET, HEAD, OPTIONS and POST.
   */
  public void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException {

    validateCorsPolicy(score, request);

    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse resp = (HttpServletResponse) response;

    // Wrapping before dispatch makes the sendError variants and setStatus(int, String) throw, and
    // normalizes Content-Disposition values for everything downstream.
    resp = new DefaultServletResponseWrapper(log, resp);

    String method = req.getMethod();

    if ("GET".equalsIgnoreCase(method)) {
      doGet(req, resp);
    } else if ("POST".equalsIgnoreCase(method)) {
      doPost(req, resp);
    } else if ("HEAD".equalsIgnoreCase(method)) {
      doGet(req, resp);
    } else if ("OPTIONS".equalsIgnoreCase(method)) {
      handleOptions(req, resp);
    } else {
      throw new MethodNotAllowedException("GET", "HEAD", "OPTIONS", "POST");
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

    // initCtx returns a different request carrying the context; the reassigned req must be used
    // from here on, because ctx(req) reads the attribute from it.
    req = initCtx(req, resp);

    ModApexContext ctx = ctx(req);

    try {
    	ctx.getOWA().init(req);
    	Security sec = new Security(ctx);
    	// authenticateRequest and validateRequest each either return true or throw, so a rejected
    	// request leaves through an exception after the finally closes the context.
    	if (!authenticateRequest(ctx, sec)) {
            return;
        }
    	if(!validateRequest(ctx, sec)) {
            return;
        }
    	// if Pre Processor has been added run it else run default handler
      if (ProcessorRegistry.preProcess(ctx(req)) != IProcessor.STATUS.HANDLED) {
        handleRequest(req, resp);
      }
    } finally {
    	close(ctx(req));
    }
  }

  /**
   * Unlike doGet, validation here runs after pre-processing and after any multipart upload has
   * been loaded into the context.
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

    req = initCtx(req, resp);

    ModApexContext ctx = ctx(req);

    try {
    	ctx(req).getOWA().init(req);
    	Security sec = new Security(ctx);
    	if (!authenticateRequest(ctx, sec)) {
            return;
        }

    	if (ProcessorRegistry.preProcess(ctx(req)) != IProcessor.STATUS.HANDLED) {
    		
    				try {
						// Only multipart bodies are loaded; a FileUploadException is reported
						// through ctx.handleError and processing still continues to validation.
						if (ServletFileUpload.isMultipartContent(req)) {
								FileUpload uploader = new FileUpload(ctx);
								try {
									uploader.loadFiles();
								} catch (FileUploadException e) {
									ctx.handleError(e);
                                }
						}
						// validated after the upload, whose form fields (P_FLOW_ID and the like) the check may bind
						if(!validateRequest(ctx, sec)) {
                            return;
                        }
						handleRequest(req, resp);
					} catch (InfectedFileException e) {
						throw new BadRequestException(e, Reason.reason("body", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_0, "File Infected.")));
					} catch (UnavailableException e) {
						throw new ServiceUnavailableException(e);
                    }
    		
      }
    } catch (UnavailableException e) {
      throw new ServiceUnavailableException(e);
    } finally {
      close(ctx);
    }
  }

  /**
   * Only UnsupportedCallbackException is converted here, into an internal server error; anything
   * else thrown by Security propagates unchanged.
   */
  private boolean authenticateRequest(ModApexContext ctx, Security sec) throws IOException {
	try {
		sec.authenticateRequest();
		return true;
	} catch (UnsupportedCallbackException e) {
		throw new InternalServerException(e);
    	} 
 }
  
  /**
   * Skips contexts already closed. Setting ctx to null clears only the local parameter.
   */
  private void close(ModApexContext ctx) {
    if (!ctx.isClosed())
      Closeables.close(ctx);

    ctx = null;
  }

  /**
   * Returns null when initCtx has not been run for this request object.
   */
  private ModApexContext ctx(HttpServletRequest req) {
    return (ModApexContext) req.getAttribute(CTX);
  }

  /**
   * OPTIONS goes through the same authentication and validation as GET before it answers.
   */
  private void handleOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    req = initCtx(req, resp);

    ModApexContext ctx = ctx(req);

    try {
    	ctx.getOWA().init(req);
    	Security sec = new Security(ctx);
    	if (!authenticateRequest(ctx, sec)) {
            return;
        }
    	if(!validateRequest(ctx, sec)) {
            return;
        }
    	
      // Produces the header value "GET, HEAD, OPTIONS, POST" with an empty body.
      resp.setHeader(HttpHeader.ALLOW.text(), Iterables.join(Iterables.iterable("GET", "HEAD", "OPTIONS", "POST"), ", "));
      resp.setContentLength(0);
    } finally {
    	close(ctx(req));
    }
  }

  private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    boolean isHead = "HEAD".equalsIgnoreCase(req.getMethod());

    ModApexContext ctx = ctx(req);

    ctx.startTimer("handleRequest");
    OWAResults results = null;
	// Compares the tenant prefix with the Host: for a user "acme.users" the tenant is "acme", and
	// the Host must contain "-acme.". A mismatch is only logged and the request continues. A user
	// with no dot, or with a leading dot, skips the check.
	if (req.getHeader("HTTP_OAM_REMOTE_USER") != null) {
		String tenant = req.getHeader("HTTP_OAM_REMOTE_USER");
		String host = req.getHeader("Host");
		if (tenant.indexOf(".") > 0) {
			tenant = tenant.substring(0, tenant.indexOf("."));
			if (host.indexOf("-" + tenant + ".") == -1) {
                log.severe("\n\n **** USER NOT AUTHENTICATED TO THE CORRECT DOMAIN\n\n");
                log.severe("USER:" + req.getHeader("HTTP_OAM_REMOTE_USER"));
                log.severe("HOST:" + req.getHeader("Host"));
            }
        }
    }
    try {
		// Zip output is enabled only when COMPRESS is set and Accept-Encoding mentions gzip.
		if (COMPRESS) {
			if (req.getHeader("Accept-Encoding") != null && req.getHeader("Accept-Encoding").indexOf("gzip") > -1) {
				ctx.setZip(true);
			}
		}

		// A failed execute is mapped by error code: UNDECLARED_PROCEDURE gives a not-found
		// exception and INCORRECT_ARGUMENTS a bad request. Other codes fall through with results
		// still null.
		if (!ctx.isClosed() && ctx.getOWA().execute(req)) {
			try {
				results = ctx.getOWA().getPage();
			} catch (SQLException e) {
                log.severe(e);
            }
        } else {
			if (ctx.getOWA().getErrCode() == UNDECLARED_PROCEDURE) {
                throw new ProcedureNotFoundException(ctx.getProcedureName());
            } else if (ctx.getOWA().getErrCode() == INCORRECT_ARGUMENTS) {
                throw new BadRequestException(Reason.reason("procedure", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_1, "Wrong number or types of arguments in call")));
            }
        }

		if (ctx.isDebug()) {
			ctx.debug("\nGot results length: " + (results==null?"NULL":results.getLength()) + "\n");
        }

		// Headers are processed when there is a page, or when the OWA reports a file download,
		// even if the page is null.
		if (results != null || ctx.getOWA().isFileDownload()) {

			HeaderUtils.processHeaders(results, ctx);

			// HEAD requests get the headers only
			if (ProcessorRegistry.postProcess(ctx, results) != IProcessor.STATUS.HANDLED) {
				if (!ctx.isClosed() && !isHead) {
					ctx.write(results);
				}
            }
        }
    } finally {
      // Results are closed on every path, including after thrown exceptions.
      Closeables.close(results);
    }
  }

  private HttpServletRequest initCtx(HttpServletRequest req, HttpServletResponse resp) {
    // Save in Attribute. Extract it from the attribute when necessary.
    try {
      ModApexContext ctx = new ModApexContext(log, getServletContext(), req, resp, conf, validatedProcedureCache, conn);
      return requests.modify(req).addAttribute(CTX, ctx).build();

    } catch (UnsupportedEncodingException e) {
      // Both IOException kinds raised while building the context become an internal server error.
      throw new InternalServerException(e);
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }

  private void validateCorsPolicy(DispatchScore score, ServletRequest request) {
    if (request instanceof HttpServletRequest) {
      HttpServletRequest req = (HttpServletRequest) request;

      // Only scores that carry CORS constraints are checked. PLSQLDispatchScore denies every
      // origin, so a cross-origin request that cors forbids is rethrown as the gateway-specific
      // exception.
      if (score instanceof CrossOriginSharingConstraints) {
        try {
          cors.validateRequest((CrossOriginSharingConstraints) score, req);
        } catch (ForbiddenException e) {
          throw new PLSQLGatewayDoesNotSupportCORSException(request, e);
        }
      }
    }
  }

  private boolean validateRequest(ModApexContext ctx, Security sec) throws IOException {
    if (sec.isValidRequest())
      return true;
 
  	int errCode;
   	// Maps Security codes to HTTP status: UNDECLARED_PROCEDURE or 404 gives 404, 403 stays 403,
   	// and anything else becomes 500. For example, code 201 becomes a ProcedureNotFoundException.
   	if (sec.getErrorCode()==UNDECLARED_PROCEDURE || sec.getErrorCode()==404) {
       	errCode = 404;
   	}else if (sec.getErrorCode()==403) {
   		errCode = 403;
   	}
   	else
       	errCode = 500;

   	ctx.debug("\nProcedure DENIED with Error code: " + sec.getErrorCode());

   // The error is reported to the context first; the exception thrown just after then ends the
   // request.
   ctx.handleError(errCode, "Requested url " + ctx.getHttpServletRequest().getRequestURL().toString() + (errCode == 404 ? " is not found." : "is not allowed."));

   switch (errCode) {
        case 403: throw new ProcedureForbiddenException(sec.getProcedureName());
        case 404: throw new ProcedureNotFoundException(sec.getProcedureName());
        default: throw new InternalServerException();
        }
  }

  /**
   * Response wrapper that drops ignored headers, normalizes Content-Disposition and forces errors
   * to be raised as exceptions.
   */
  private static class DefaultServletResponseWrapper extends HttpServletResponseWrapper {

    private final Log log;

    public DefaultServletResponseWrapper(Log log, HttpServletResponse response) {
      super(response);
      this.log = log;
    }

    @Override
    public void addHeader(String name, String value) {
      // Headers listed by IgnoredResponseHeaders are discarded silently rather than added.
      if (!IgnoredResponseHeaders.getInstance().isIgnored(name)) {
        if (HttpHeader.CONTENT_DISPOSITION.matches(name)) {
          CharSequence normalized = ContentDisposition.normalize(value);

          log.fine("Normalized Content-Disposition from: " + value + " to : " + normalized);

          value = normalized.toString();
        }

        super.addHeader(name, value);
      }
    }
    
    @Override
    public void flushBuffer() throws IOException {
    	super.flushBuffer();
    	
    }

    @Deprecated
    @Override
    public void sendError(int sc) throws IOException {
      // Error responses must come from thrown exceptions, so both sendError forms always throw.
      throw new IllegalStateException("Raise ServletResponseException instead");
    }

    @Deprecated
    @Override
    public void sendError(int sc, String msg) throws IOException {
      throw new IllegalStateException("Raise ServletResponseException instead");
    }

    @Override
    public void setStatus(int sc) {
      super.setStatus(sc);
    }

    @Deprecated
    @Override
    public void setStatus(int sc, String sm) {
      throw new IllegalStateException("Raise ServletResponseException if reporting an error or setStatus(int) otherwise");
    }
  }

  /**
   * Dispatch score for PL/SQL requests at user-enabled priority 0, carrying a DENY CORS policy
   * with no allowed origins.
   */
  private static final class PLSQLDispatchScore extends PriorityDispatchScore implements CrossOriginSharingConstraints {

    public PLSQLDispatchScore() {
      super(DispatchableResourceType.USER_ENABLED_RESOURCE, 0);
    }

    @Override
    public Iterable<String> allowedOrigins() {
      return Iterables.empty();
    }

    @Override
    public CrossOriginSharingPolicy policy() {
      return CrossOriginSharingPolicy.DENY;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();

      builder.append(PLSQLDispatchScore.class.getSimpleName());

      return builder.toString();
    }
  }

  /**
   * Static and false, so gzip is skipped in handleRequest unless this is changed.
   */
  private static boolean COMPRESS = false;

  /**
   * Compared against error codes from both the OWA and Security.
   */
  private static final int UNDECLARED_PROCEDURE = 201;

  private static final int INCORRECT_ARGUMENTS = 306;

  /**
   * Request attribute key under which initCtx stores the context and ctx reads it back.
   */
  public static final String CTX = "apex.ctx";

}
