/*
 * Wraps a plain servlet so the dispatcher can route requests to it. Dispatch scoring comes from
 * the supplied metadata, and init, destroy and service are forwarded to the wrapped servlet.
 * Authorization and error handling go to the servlet when it implements HasDynamicAuthorization or
 * ErrorResponseHandler, and to the base class otherwise. Before forwarding a request, service
 * checks the servlet class's DisabledBy annotation against the request-scoped Configuration. If
 * any named property is "true", the call is refused with a forbidden error.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

public class DispatchableServletAdaptor extends DispatchableServletBase implements DispatchableServlet {

    /**
     * Set once in the constructor: it is the servlet itself when the servlet handles its own error
     * responses, otherwise null. onError treats null as the signal to fall back to the base class.
     */
    private ErrorResponseHandler errorHandler;

    private final DispatchMetaData metadata;

    private final Servlet servlet;

    public DispatchableServletAdaptor(DispatchMetaData metadata, Servlet servlet, DispatchableServletDependencies deps) {
        super(deps);
        this.metadata = metadata;
        this.servlet = servlet;
        if (servlet instanceof ErrorResponseHandler) {
            errorHandler = (ErrorResponseHandler)servlet;
        } else {
            errorHandler = null;
        }
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        return metadata.canDispatch(request);
    }

    @Override
    public void destroy() {
        servlet.destroy();
    }

    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        AuthorizationConstraint constraint = null;
        // A servlet with dynamic authorization picks its own constraint. If it returns the
        // USE_DEFAULT_CONSTRAINTS sentinel, or the servlet lacks that interface, the base class
        // constraint applies. Any other value, including null, is returned as is.
        if (servlet instanceof HasDynamicAuthorization) {
            constraint = ((HasDynamicAuthorization)servlet).getConstraint(request);
            if (HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS.equals(constraint)) {
                constraint = super.getConstraint(request);
            }
        } else {
            constraint = super.getConstraint(request);
        }
        return constraint;
    }

    @Override
    public void init() throws ServletException {
        // The wrapped servlet is initialized with this adaptor's servlet config, not with a config
        // of its own.
        servlet.init(getServletConfig());
    }

    @Override
    public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
            throws ServletException, IOException {
        if (errorHandler == null) {
            return super.onError(request, response, statusCode, cause);
        } else {
            return errorHandler.onError(request, response, statusCode, cause);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DispatchableServletAdaptor [metadata=");
        builder.append(metadata);
        builder.append(", servlet=");
        builder.append(servlet);
        builder.append("]");
        return builder.toString();
    }

    @Override
    protected final void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The disabled check runs on every request against that request's Configuration, so
        // nothing is cached between calls. A disabled servlet is never invoked; the caller gets a
        // ForbiddenException with a "url" reason and the DisabledService message instead.
        if (isServletDisabled(req)) {
            throw new ForbiddenException(
                    Reason.reason("url", new TranslatableMessage(HttpMessages.class, "DisabledService", "")));
        }
        servlet.service(req, resp);
    }

    private boolean isServletDisabled(HttpServletRequest req) {
    	// The annotation is read from the wrapped servlet's runtime class, not from this adaptor.
    	DisabledBy disabledBy = servlet.getClass().getAnnotation(DisabledBy.class);
        if (disabledBy != null && disabledBy.value() != null) {
            // If the request has no Services attribute, or the Services yield no Configuration,
            // the servlet counts as enabled.
            Services requestScope = (Services)req.getAttribute(Services.SERVICES_ATTRIBUTE);
            if (null != requestScope) {
                Configuration configuration = requestScope.acquire(Configuration.class);
                if (null != configuration) {
                    for (String property : disabledBy.value()) {
                        // Each property defaults to "false" and only the exact, case-sensitive
                        // string "true" disables the servlet. For example, "TRUE" or "yes" leaves
                        // it enabled. The first matching property ends the loop.
                        if (configuration.get(property, Boolean.FALSE.toString()).equals(Boolean.TRUE.toString())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static final long serialVersionUID = -6943185859227664348L;
}
