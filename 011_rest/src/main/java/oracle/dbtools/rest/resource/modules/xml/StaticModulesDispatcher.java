package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;

/**
 * Serves the static modules that ship on the class path: the modules of each API (ordinary,
 * administrator and container-database administrator ones) and the manifest modules.
 */
@Provides(DispatchableServlet.class)
public class StaticModulesDispatcher extends DispatchableServletBase
{
    @Inject
    StaticModulesDispatcher(DispatchableServletDependencies deps, ResourceGenerators generators,
        StaticModules modules, StaticAdminModules adminModules, StaticCDBOnlyAdminModules cdbOnlyAdminModules)
    {
        super(deps);
        // The order matters on ties: a later set replaces the best only with a strictly greater
        // score, so the earlier set wins.
        this.dispatchers = new DispatchableServlet[] {modules.metadata().dispatcher(deps, generators),
            adminModules.metadata().dispatcher(deps, generators),
            cdbOnlyAdminModules.metadata().dispatcher(deps, generators)};
        // One delegate serves all three sets, because the chosen score names the handler and the
        // matching set need not be remembered.
        this.delegate = new ModulesDispatcherDelegate(deps, generators);
    }

    /**
     * @return the best score any of the module sets gives the request
     */
    @Override
    public DispatchScore canDispatch(ServletRequest request)
    {
        DispatchScore best = DispatchScore.CANNOT_DISPATCH;
        for (DispatchableServlet dispatcher : dispatchers)
        {
            DispatchScore score = dispatcher.canDispatch(request);
            // Null and non-matching scores are ignored. The first match replaces CANNOT_DISPATCH
            // without a compareTo.
            if (score != null && score.isMatch() && (!best.isMatch() || score.compareTo(best) > 0))
            {
                best = score;
            }
        }
        return best;
    }

    /**
     * Serves a request whose score this dispatcher gave; the score names the handler.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        delegate.service(request, response);
    }

    private static final long serialVersionUID = -2408937410275716542L;

    private final ModulesDispatcherDelegate delegate;
    private final DispatchableServlet[] dispatchers;
}
