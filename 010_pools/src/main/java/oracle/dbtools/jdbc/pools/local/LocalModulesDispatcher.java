package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves the modules of the local pool a request is mapped to: hands each call on to the
 * dispatcher of the pool folder's modules, which the pool's filter adds to the request's services.
 * Requests mapped to no local pool lack that dispatcher, so the dispatcher leaves this one out.
 */
@Provides(DispatchableServlet.class)
public class LocalModulesDispatcher implements DispatchableServlet
{
    @Inject
    LocalModulesDispatcher(LocalResourceModules.LocalPoolResources resources)
    {
        // The dispatcher is fixed when this instance is made; every call goes to the modules that
        // had been read by then.
        this.dispatcher = resources.dispatcher;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request)
    {
        // The score comes wholly from the folder's modules.
        return dispatcher.canDispatch(request);
    }

    @Override
    public void service(DispatchScore score, ServletRequest request, ServletResponse response)
            throws ServletException, IOException
    {
        dispatcher.service(score, request, response);
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // Lifecycle calls are forwarded so the modules' dispatcher is started and stopped with
        // this servlet.
        dispatcher.init(config);
    }

    @Override
    public ServletConfig getServletConfig()
    {
        return dispatcher.getServletConfig();
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        dispatcher.service(request, response);
    }

    @Override
    public String getServletInfo()
    {
        return dispatcher.getServletInfo();
    }

    @Override
    public void destroy()
    {
        dispatcher.destroy();
    }

    @Override
    public String toString()
    {
        return "LocalModulesDispatcher [" + dispatcher + "]";
    }

    private final DispatchableServlet dispatcher;
}
