package oracle.dbtools.http.resources;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;

/**
 * Changes a static resource before it is served, for example to rewrite its content.
 */
public interface HttpResourceFilter
{
    /**
     * The resource to serve in place of the one found.
     */
    Resource apply(HttpServletRequest request, Resource resource);
}
