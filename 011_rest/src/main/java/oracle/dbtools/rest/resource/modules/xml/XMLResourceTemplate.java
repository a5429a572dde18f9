package oracle.dbtools.rest.resource.modules.xml;

/**
 * A template of a module read from XML: a URI pattern and the handlers of its HTTP methods.
 */
public interface XMLResourceTemplate
{
    /**
     * @return the URI pattern, relative to the module's URI prefix
     */
    String pattern();

    /**
     * @return the priority among templates matching the same URI
     */
    int priority();

    /**
     * @return null for no entity tag, an empty string for a tag hashed from the response, or a query
     *         whose result gives the tag
     */
    String etag();

    /**
     * @return the handlers
     */
    Iterable<? extends XMLResourceHandler> handlers();

    /**
     * Builds an {@link XMLResourceTemplate}.
     */
    interface Builder
    {
        Builder pattern(String pattern);

        Builder priority(int priority);

        /**
         * Null and empty differ. Null means no entity tag, empty means a tag hashed from the
         * response, and any other text is a query giving the tag.
         */
        Builder etag(String etag);

        Builder add(XMLResourceHandler handler);

        Builder add(Iterable<? extends XMLResourceHandler> handlers);

        XMLResourceTemplate build();
    }
}
