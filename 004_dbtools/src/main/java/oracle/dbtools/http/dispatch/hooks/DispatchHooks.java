package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs the dispatch hooks before a servlet serves a request: every provided hook, highest
 * {@link Priority} first (see {@link DispatchHookOrder}), then the hook the chosen resource
 * declares in its metadata, if any.
 */
@Provides
public class DispatchHooks
{
    /**
     * The hooks are read once here, and they run in the order they were given.
     */
    @Inject
    public DispatchHooks(Log log, Iterable<DispatchHook> hooks)
    {
        this.log = log;
        // The scope hands the hooks over already in Priority order.
        this.hooks = Collections.unmodifiableList(Iterables.asList(hooks));
    }

    /**
     * Runs the hooks in turn, each on the request the previous one returned.
     *
     * @return the request to serve, or null when a hook answered the request itself
     */
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        HttpServletRequest current = request;
        for (DispatchHook hook : hooks)
        {
            current = run(hook, servlet, current, response);
            // A null result means the hook answered the request itself, so the later hooks and the
            // declared hook are skipped.
            if (current == null)
            {
                return null;
            }
        }
        // Looked up on the request the last hook returned, so a hook that replaces the request
        // must keep the score attribute or the declared hook is skipped.
        DispatchHook declared = declaredHook(current);
        if (declared != null)
        {
            // A null result from the declared hook goes straight back to the caller.
            current = run(declared, servlet, current, response);
        }
        return current;
    }

    @Override
    public String toString()
    {
        return "DispatchHooks " + hooks;
    }

    private DispatchHook declaredHook(HttpServletRequest request)
    {
        Object score = request.getAttribute(DispatchHookBase.SCORE_ATTRIBUTE);
        // Only scores that implement HasCommonMetaData can declare a hook.
        if (score instanceof DispatchScore && score instanceof HasCommonMetaData)
        {
            return ((HasCommonMetaData) score).common().hook();
        }
        return null;
    }

    private HttpServletRequest run(DispatchHook hook, Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        try
        {
            return hook.before(servlet, request, response);
        }
        catch (ServletResponseException e)
        {
            // Caught before RuntimeException so its own status reaches the client instead of being
            // turned into a 500.
            throw e;
        }
        catch (RuntimeException e)
        {
            // Any other runtime failure is logged and becomes a 500 whose reason names the hook's
            // class.
            log.severe("Dispatch hook failed: " + hook);
            log.severe(e);
            throw new InternalServerException(e,
                    Reason.reason("hook", new TranslatableMessage(HttpMessages.class, "DispatcherHookException", "", new Object[] { hook.getClass().getName() })));
        }
    }

    private final List<DispatchHook> hooks;
    private final Log log;
}
