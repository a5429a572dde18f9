package oracle.dbtools.rest.resource.modules;

import java.util.Collections;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Picks the module that serves a request best, among a fixed set of modules or among the
 * candidates a {@link ResourceModuleLoader} finds for each request.
 */
public class ModulesChooser
{
    public ModulesChooser(Log log, ExecutionTimers timers, Iterable<Dispatchable<ServletRequest>> modules)
    {
        // The same module set is offered for every request, with no per-request lookup.
        this(log, timers, new FixedModules(modules));
    }

    public ModulesChooser(Log log, ExecutionTimers timers, ResourceModuleLoader loader)
    {
        this.log = log;
        // One timer is created per chooser, and it records the dispatch time of every canDispatch
        // call.
        this.timer = timers.timer(TimingPoints.DISPATCH);
        this.loader = loader;
    }

    /**
     * @param request the request
     * @return the best matching score, or the best non-matching one when no module matches
     */
    public DispatchScore canDispatch(ServletRequest request)
    {
        ExecutionTiming timing = timer.start();
        try
        {
            Iterable<Dispatchable<ServletRequest>> candidates = loader.candidates(request);
            // A loader may return null when it has no modules. Treating null as an empty list
            // still yields a non-matching score instead of an exception.
            if (candidates == null)
            {
                candidates = Collections.emptyList();
            }
            // A new chooser is built for each request because the candidates can differ from one
            // request to the next.
            DispatchableChooser<ServletRequest> chooser = new DispatchableChooser<>(log, candidates);
            return chooser.choose(request).score();
        }
        finally
        {
            // The timing is stopped in finally, so the time is recorded even when loading or
            // choosing throws.
            timing.stop();
        }
    }

    @Override
    public String toString()
    {
        return "ModulesChooser [" + loader + "]";
    }

    /**
     * The same modules for every request.
     */
    private static final class FixedModules implements ResourceModuleLoader
    {
        FixedModules(Iterable<Dispatchable<ServletRequest>> modules)
        {
            this.modules = modules;
        }

        @Override
        public Iterable<Dispatchable<ServletRequest>> candidates(ServletRequest request)
        {
            return modules;
        }

        @Override
        public String toString()
        {
            // valueOf also handles a null module set.
            return String.valueOf(modules);
        }

        private final Iterable<Dispatchable<ServletRequest>> modules;
    }

    private final ResourceModuleLoader loader;
    private final Log log;
    private final ExecutionTimer timer;
}
