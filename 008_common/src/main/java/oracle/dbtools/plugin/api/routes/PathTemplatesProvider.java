package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Answers which path template a request matched from the {@link PathTemplateMatch} the dispatcher
 * recorded on the request under {@link PathTemplates#MATCHED_TEMPLATE}.
 */
@Provides(PathTemplates.class)
public class PathTemplatesProvider implements PathTemplates
{
    /**
     * Creates the provider.
     */
    public PathTemplatesProvider()
    {
    }

    @Override
    public PathTemplateMatch matchedTemplate(final HttpServletRequest request)
    {
        final Object match = request.getAttribute(MATCHED_TEMPLATE);
        // instanceof also rejects a missing attribute, so a request not dispatched by a template
        // gets IllegalStateException, not a NullPointerException or ClassCastException.
        if (match instanceof PathTemplateMatch)
        {
            return (PathTemplateMatch) match;
        }
        throw new IllegalStateException("The request was not dispatched by a path template: "
                + request.getRequestURI());
    }
}
