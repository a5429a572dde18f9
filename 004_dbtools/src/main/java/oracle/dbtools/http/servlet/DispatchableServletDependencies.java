/*
 * Bundles the seven services a dispatchable servlet uses into one object built by injection, so a
 * servlet constructor takes a single argument. Each accessor returns the instance the constructor
 * received, never a replacement.
 */
package oracle.dbtools.http.servlet;

import javax.inject.Inject;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.EntityTags;

/**
 * The services every dispatchable servlet needs, gathered so they can be passed on in one piece.
 */
@Provides
public class DispatchableServletDependencies
{
    /**
     * Every argument comes from the injector and none is checked for null here. A missing service
     * shows up only where its accessor's result is used.
     */
    @Inject
    public DispatchableServletDependencies(Log log, HttpRequests requests, HttpResponses responses, DispatchHooks hooks,
            ContentTypes contentTypes, ExecutionTimers timers, EntityTags entityTags)
    {
        this.log = log;
        this.requests = requests;
        this.responses = responses;
        this.hooks = hooks;
        this.contentTypes = contentTypes;
        this.timers = timers;
        this.entityTags = entityTags;
    }

    public ContentTypes contentTypes()
    {
        return contentTypes;
    }

    public EntityTags entityTags()
    {
        return entityTags;
    }

    public DispatchHooks hooks()
    {
        return hooks;
    }

    public Log log()
    {
        return log;
    }

    public HttpRequests requests()
    {
        return requests;
    }

    public HttpResponses responses()
    {
        return responses;
    }

    public ExecutionTimers timers()
    {
        return timers;
    }

    /**
     * All fields are final and set once in the constructor, so one holder can be passed to many
     * servlets unchanged.
     */
    private final ContentTypes contentTypes;
    private final EntityTags entityTags;
    private final DispatchHooks hooks;
    private final Log log;
    private final HttpRequests requests;
    private final HttpResponses responses;
    private final ExecutionTimers timers;
}
