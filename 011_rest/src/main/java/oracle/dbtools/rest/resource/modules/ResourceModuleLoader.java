package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.Dispatchable;

/**
 * Finds the modules that might serve a request, for example by looking them up in a database.
 */
public interface ResourceModuleLoader
{
    /**
     * @param request the request
     * @return the modules whose base path could match the request
     */
    Iterable<Dispatchable<ServletRequest>> candidates(ServletRequest request);
}
