package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;

/**
 * The servlet the container hands every request to. It finds the
 * {@link WebApplicationRequestDispatcher} in the application scope that
 * {@link WebApplicationEntryPoint} stored in the servlet context, and passes the request on.
 */
public class WebApplicationServlet extends HttpServlet
{
    /**
     * Every method, standard or not, goes to the dispatcher, which answers HEAD, OPTIONS and
     * errors itself.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Overriding service() bypasses HttpServlet's per-method dispatch, so every method,
        // standard or not, reaches the dispatcher.
        dispatcher().service(getServletConfig(), request, response);
    }

    /**
     * Looked up on each request, so a restarted application context is picked up.
     *
     * @throws ServletException when the web application did not start
     */
    private WebApplicationRequestDispatcher dispatcher() throws ServletException
    {
        final ServletContext context = getServletContext();
        final Object app = context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        // The instanceof test also covers a missing attribute, giving the listener hint instead of
        // a NullPointerException.
        if (!(app instanceof ApplicationContext))
        {
            throw new ServletException("The web application has not been initialized: " + WebApplicationEntryPoint.class.getName()
                    + " must be registered as a listener");
        }
        final Services services = ((ApplicationContext) app).services();
        if (services == null)
        {
            throw new ServletException("The web application has no services");
        }
        // Acquired on every request and never cached in a field.
        return services.acquire(WebApplicationRequestDispatcher.class);
    }

    private static final long serialVersionUID = 6017473519366406427L;
}
