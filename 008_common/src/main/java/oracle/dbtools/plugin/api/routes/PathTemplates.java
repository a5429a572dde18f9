package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a servlet that declares several path templates which of them a request matched.
 */
public interface PathTemplates
{
    /**
     * The request attribute under which the dispatcher records the {@link PathTemplateMatch} of a
     * request.
     */
    String MATCHED_TEMPLATE = PathTemplateMatch.class.getName();

    /**
     * The template the request matched.
     *
     * @param request the request
     * @return the match
     * @throws IllegalStateException if the request was not dispatched by a path template
     */
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
