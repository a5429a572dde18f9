package oracle.dbtools.http.dispatch.hooks;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * Base of dispatch hooks, with access to the dispatch score and the services scope of a request.
 */
public abstract class DispatchHookBase implements DispatchHook
{
    /**
     * The exception to throw for a checked exception: a runtime exception is thrown as it is,
     * anything else becomes a 500 response.
     */
    protected RuntimeException adapt(Exception e)
    {
        // ServletResponseException is unchecked, as DispatchHooks rethrows it without declaring
        // it, so it passes through with its status kept.
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }
        return new InternalServerException(e);
    }

    /**
     * The score the request was chosen by, or null outside dispatch.
     */
    protected DispatchScore score(HttpServletRequest request)
    {
        Object score = request.getAttribute(SCORE_ATTRIBUTE);
        // A missing attribute, or anything under it that is not a DispatchScore, gives null.
        return score instanceof DispatchScore ? (DispatchScore) score : null;
    }

    /**
     * The services scope of the request.
     */
    protected Services services(HttpServletRequest request)
    {
        return SERVLET_REQUESTS.services(request);
    }

    @Override
    public String toString()
    {
        return getClass().getName();
    }

    /**
     * The request attribute holding the dispatch score.
     */
    static final String SCORE_ATTRIBUTE = "oracle.dbtools.http.servlet.dispatch.score";

    /**
     * A single instance is shared by every request and every hook.
     */
    private static final ServletRequests SERVLET_REQUESTS = new ServletRequests(HttpRequests.getInstance());
}
