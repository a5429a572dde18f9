package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * A handler of a template of a module read from XML: the HTTP method it serves, the generator that
 * serves it, its source and parameters.
 */
public interface XMLResourceHandler
{
    /**
     * @return the HTTP method, or null for GET
     */
    String method();

    /**
     * @return the source type naming the generator, for example {@code json/query}
     */
    String type();

    /**
     * @return the page size, zero or less to use the module's
     */
    int pageSize();

    /**
     * @return the paging strategy asked for, or null to use the generator's
     */
    PaginationStrategy pagination();

    /**
     * @return the media types the handler accepts in a request body, or null for any
     */
    Iterable<String> acceptable();

    /**
     * @return the source
     */
    XMLResourceHandlerContent content();

    /**
     * @return the parameters
     */
    Iterable<? extends XMLResourceParameter> parameters();

    /**
     * Builds an {@link XMLResourceHandler}.
     */
    interface Builder
    {
        /**
         * Null leaves the handler serving GET.
         */
        Builder method(String method);

        Builder type(String type);

        /**
         * Zero or less defers to the module's page size, then to the default of 25.
         */
        Builder pageSize(int pageSize);

        /**
         * Null lets the generator named by the source type choose the paging strategy.
         */
        Builder pagination(PaginationStrategy pagination);

        Builder acceptable(String... mediaTypes);

        /**
         * @param text the source text
         */
        Builder content(String text);

        Builder add(XMLResourceParameter parameter);

        Builder add(Iterable<? extends XMLResourceParameter> parameters);

        XMLResourceHandler build();
    }
}
