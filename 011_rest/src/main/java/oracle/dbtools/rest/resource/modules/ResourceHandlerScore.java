package oracle.dbtools.rest.resource.modules;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The score of a request matched to a handler of a resource module. It carries the handler's
 * generator metadata, and can find the handler of the same template for another method.
 */
public interface ResourceHandlerScore extends DispatchScore, HasCommonMetaData, HasRoutePattern, CrossOriginSharingConstraints
{
    /**
     * Matches a request again against the module the score came from, for example a GET used to
     * compute an entity tag while servicing a PUT.
     *
     * @param request the request
     * @return the score of the handler matching the request's method
     * @throws MethodNotAllowedException if the template has no handler for the request's method
     */
    ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException;

    /**
     * @return the metadata of the matched handler
     */
    ResourceGeneratorMetadata resourceGeneratorMetadata();
}
