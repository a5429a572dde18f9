package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Produces the response of a resource handler from its metadata. Each implementation is registered
 * under the source type it serves, for example {@code @Named("json/query")}.
 */
public interface ResourceGenerator
{
    /**
     * Generates the response for a request.
     *
     * @param metadata the handler: its source, parameters, pagination...
     * @param request the request
     * @param response the response to write
     */
    void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;
}
