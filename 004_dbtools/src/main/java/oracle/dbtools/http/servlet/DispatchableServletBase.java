package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.PatternDispatchScore;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Base of dispatchable servlets: an {@link HttpServlet} (requests go to its {@code doXxx}
 * methods) that uses the constraint mapped to the request path and the standard error pages.
 */
public abstract class DispatchableServletBase extends HttpServlet
        implements DispatchableServlet, HasDynamicAuthorization, ErrorResponseHandler
{
    protected DispatchableServletBase(DispatchableServletDependencies deps)
    {
        this.deps = deps;
    }

    /**
     * Uses the constraint mapped to the request path.
     */
    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException
    {
        return USE_DEFAULT_CONSTRAINTS;
    }

    /**
     * Leaves the response to the standard error pages.
     */
    @Override
    public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
            throws ServletException, IOException
    {
        return false;
    }

    /**
     * Records the path template the score matched (its name and parameter values) on the request
     * under {@link PathTemplates#MATCHED_TEMPLATE}, then serves the request.
     */
    @Override
    public void service(DispatchScore score, ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        // Only a pattern score on an HTTP request has a route to record. Any other request is
        // served unchanged.
        if (score instanceof PatternDispatchScore && request instanceof HttpServletRequest)
        {
            PatternDispatchScore template = (PatternDispatchScore) score;
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // The pattern is matched again against this request to read its parameter values. A
            // null pattern or no match leaves the request as it is.
            RoutePatternMatch match = template.pattern() == null ? null : template.pattern().matches(httpRequest);
            if (match != null)
            {
                // The attribute goes on a modified copy, and that copy is what the doXxx methods
                // receive. Parameter values are decoded, since parameters() decodes.
                request = deps.requests().modify(httpRequest)
                        .addAttribute(PathTemplates.MATCHED_TEMPLATE, PathTemplateMatch.match(template.name(), match.parameters()))
                        .build();
            }
        }
        // HttpServlet.service picks the doXxx method from the request method.
        service(request, response);
    }

    @Override
    public String toString()
    {
        return getClass().getName();
    }

    /**
     * The services the servlet was made with.
     */
    protected DispatchableServletDependencies dependencies()
    {
        return deps;
    }

    /**
     * Transient, so it is not serialized; a deserialized servlet has no dependencies.
     */
    private final transient DispatchableServletDependencies deps;

    private static final long serialVersionUID = -5010183522346569618L;
}
