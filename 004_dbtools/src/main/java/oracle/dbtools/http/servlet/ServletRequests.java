package oracle.dbtools.http.servlet;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Attaches a services scope to a request and finds the scope attached to a request. The scope is
 * kept in the request attribute {@link Services#SERVICES_ATTRIBUTE}.
 */
@Provides
public class ServletRequests
{
    @Inject
    public ServletRequests(HttpRequests requests)
    {
        this.requests = requests;
    }

    /**
     * The services scope of the request.
     *
     * @throws IllegalStateException when no scope is attached to the request
     */
    public Services services(ServletRequest request)
    {
        Object scope = request.getAttribute(Services.SERVICES_ATTRIBUTE);
        // The instanceof test also fails for a missing attribute, so an absent scope and a value
        // of another type both throw.
        if (scope instanceof Services)
        {
            return (Services) scope;
        }
        throw new IllegalStateException("No services scope is attached to the request");
    }

    /**
     * A copy of the request carrying the services scope.
     */
    public HttpServletRequest services(ServletRequest request, Services scope)
    {
        // The request passed in is not changed; only the built copy carries the scope attribute.
        return requests.modify(request).addAttribute(Services.SERVICES_ATTRIBUTE, scope).build();
    }

    /**
     * The shared instance.
     */
    public static ServletRequests getInstance()
    {
        return INSTANCE;
    }

    private final HttpRequests requests;

    /**
     * This shared instance is built directly over HttpRequests.getInstance() rather than through
     * injection.
     */
    private static final ServletRequests INSTANCE = new ServletRequests(HttpRequests.getInstance());
}
