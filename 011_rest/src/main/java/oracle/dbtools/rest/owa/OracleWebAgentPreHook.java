/*
 * Runs a configured PL/SQL pre-hook function before a request is dispatched and acts on its OUT
 * values. before takes the OWA agent and a Connection from the request's services and, when the
 * agent is available, executes the prebuilt block (CGI env, HTP init, pre-hook call) through
 * invokePreHook. A continue value of "Y" lets the request proceed, with its principal replaced
 * when the hook returns a user identity; any other value renders the hook's own output through
 * OracleWebAgentResponse on the same connection, and before then returns null. Database errors
 * become a service-unavailable error for a PL/SQL compile error and a forbidden error otherwise.
 */
package oracle.dbtools.rest.owa;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

class OracleWebAgentPreHook extends DispatchHookBase
{
  /**
   * renderResponse stays false here, so the page the hook produced is fetched later in a second
   * call by OracleWebAgentResponse, not in this block.
   */
  OracleWebAgentPreHook(final JDBCStatements jdbc, final String preHook) {
    this.preHook = OracleWebAgentCall.builder(jdbc).preHook(preHook).build();
    owaResponse = new OracleWebAgentResponse(jdbc);
  }
  
  @Override
  public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request,
    final HttpServletResponse response) throws ServletResponseException, IOException {
    try {
      final Services services = services(request);
      final OracleWebAgent owa = services.acquire(OracleWebAgent.class);
      
      // When the agent reports it is unavailable, the hook is skipped with a warning and the
      // request passes on unchanged.
      if (owa.available()) {
        final Connection conn = services.acquire(Connection.class);
        final HookResults results = invokePreHook(conn, request, response);
        // A null return means the hook declined: invokePreHook has already rendered the hook's
        // response, or it threw ForbiddenException instead of returning.
        if (!results.continueProcessing)
          return null;
        
        // Without an identity the original request is kept even if roles came back, since roles
        // are applied only together with a principal.
        if (results.userIdentity == null)
          return request;
        
        return HttpRequests.getInstance().modify(request).principal(results.userIdentity,
          results.userRoles).build();
      }
      
      final Log log = services.acquire(Log.class);
      log.warning("Pre Hook can only be configured for Oracle connections, ignoring the Pre Hook on this request");
      return request;
    } catch (final MissingDependencyException e) {
      return request;
    } catch (final SQLException e) { 
      // A PLSQL_COMPILE_ERROR is reported as the pre-hook being missing or invalid; any other
      // database error refuses the request as forbidden.
      switch (e.getErrorCode()) {
      case PLSQL_COMPILE_ERROR:
        throw new ServiceUnavailableException(e, Reason.reason("pre_hook", DISPATCH_HOOK_MISSING));
      default:
        throw new ForbiddenException(e, Reason.reason("user", DISPATCH_HOOK_ERROR));
      }
    }
  }
  
  private HookResults invokePreHook(final Connection conn,
    final HttpServletRequest request, final HttpServletResponse response) throws SQLException, IOException {
    try (final BindableCall call = preHook.call(conn)) {
      // The session user name is passed as the schema to OWAHeaders when the header binds are
      // built.
      final String schemaName = conn.getMetaData().getUserName();
      final Map<String,Object> parameters = preHook.parameters(request, schemaName);
      call.bind(parameters);
      final Map<String,Object> results = call.execute();
      final String text = (String) results.get(OracleWebAgentCall.CONTINUE_PARAMETER);
      // Only the exact string "Y" continues; null, "N" or lowercase "y" all lead to the hook's
      // response being rendered.
      final boolean continueProcessing = "Y".equals(text);
      
      if (continueProcessing) {
        final String userIdentity = (String) results.get(OracleWebAgentCall.USER_IDENTITY_PARAMETER);
        final String roles = (String) results.get(OracleWebAgentCall.USER_ROLES_PARAMETER);
        // The roles OUT value is one comma-delimited string, split here into the array handed to
        // the new principal.
        final String[] userRoles = Text.commaDelimited(roles);
        return new HookResults(continueProcessing, userIdentity, userRoles);
      }
      
      // The pre-hook declined the request; render whatever response it
      // produced, or refuse the request if it produced none.
      if (!owaResponse.render(conn, response))
        throw new ForbiddenException(Reason.reason("user", FORBIDDEN_BY_DISPATCH_HOOK));
      
      return ABORT;
    }
  }
  
  /**
   * Immutable outcome of one pre-hook run; toString exists for logging.
   */
  private static final class HookResults
  {
    public HookResults(final boolean continueProcessing, final String userIdentity, 
      final String[] userRoles) {
      this.continueProcessing = continueProcessing;
      this.userIdentity = userIdentity;
      this.userRoles = userRoles;
    }
    
    @Override
    public String toString() {
      return "HookResults [continueProcessing=" + continueProcessing + ", userIdentity="
        + userIdentity + ", userRoles=" + Arrays.toString(userRoles) + "]";
    }

    final boolean continueProcessing;
    final String userIdentity;
    final String[] userRoles;
  }
  
  final OracleWebAgentCall preHook;
  private final OracleWebAgentResponse owaResponse;
  
  // Aborts further processing of the current request; the pre-hook's
  // response has already been rendered.
  private static final HookResults ABORT = new HookResults(false, null, null);
  
  // Reported when the pre-hook fails with a database error.
  private static final TranslatableMessage DISPATCH_HOOK_ERROR = 
    new TranslatableMessage(ResourceGeneratorMessages.class, "DispatchHookError", "");
  
  private static final TranslatableMessage DISPATCH_HOOK_MISSING = 
    new TranslatableMessage(ResourceGeneratorMessages.class, "DispatchHookMissing", "");

  private static final TranslatableMessage FORBIDDEN_BY_DISPATCH_HOOK = 
    new TranslatableMessage(ResourceGeneratorMessages.class, "ForbiddenByDispatchHook", "");
  
  private static final int PLSQL_COMPILE_ERROR = 6550;
}
