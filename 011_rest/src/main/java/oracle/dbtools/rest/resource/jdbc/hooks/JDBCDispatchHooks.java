package oracle.dbtools.rest.resource.jdbc.hooks;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;

/**
 * Makes the dispatch hook that runs a module's pre-hook, a database function named by the module,
 * before each request to the module.
 */
public interface JDBCDispatchHooks
{
    /**
     * @param preHook the name of the pre-hook function
     * @return the hook that calls it
     */
    DispatchHook dispatchHook(String preHook);
}
