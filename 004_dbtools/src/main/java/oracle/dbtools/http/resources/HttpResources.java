package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.Resources;

/**
 * Serves a set of static resources (files such as pages, scripts and style sheets) below a path
 * of the web application.
 */
public interface HttpResources
{
    /**
     * A builder for a handler serving the resources.
     */
    Builder serve(Resources resources);

    /**
     * A handler serving the resources below the base path.
     */
    HttpResourceHandler serve(Resources resources, String basePath);

    /**
     * Sets up a handler.
     */
    interface Builder
    {
        /**
         * The path below the web application's root the resources are served at; {@code /} for
         * the root itself.
         */
        Builder basePath(String basePath);

        /**
         * The handler configured by the settings given so far.
         */
        HttpResourceHandler build();

        /**
         * A filter applied to each resource before it is served.
         */
        Builder filter(HttpResourceFilter filter);
    }
}
