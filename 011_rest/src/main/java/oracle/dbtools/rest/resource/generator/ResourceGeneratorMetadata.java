package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * Read-only description of how a resource is generated: route, source type, parameters, content,
 * pagination and CORS origins. Also supplies aliases for its parameters.
 */
public interface ResourceGeneratorMetadata extends AliasProvider {
    /**
     * @return The allowed origins
     */
    Iterable<String> allowedOrigins();

    /**
     * @return The template content
     */
    ResourceHandlerContent content();

    /**
     * @return Permit the (table) resource to be modifiable
     */
    boolean editable();

    /**
     * 
     * @return The ETag as a string. An empty string is returned in the absence of an ETag.
     */
    String etag();

    /**
     * Provide a unique alias for a specified <code>Aliasable</code> object.
     * @param aliasable The <code>Aliasable</code> object.
     * @return a unique alias.
     * @throws IllegalArgumentException if there exists no <code>Aliasable</code> alias mapping for the specified object
     */
    @Override
    String getAlias(Aliasable aliasable);

    /**
     * Create a Builder from the metadata.
     * @return the Builder
     */
    public ResourceGeneratorMetadata.Builder modify();

    /**
     * @return the chosen pagination metadata
     */
    PaginationMetadata pagination();

    /**
     * @return The parameters for a specific template.
     */
    Iterable<ResourceGeneratorParameter> parameters();

    /**
     * @return The specific resource URI path for a template
     */
    RoutePattern pattern();

    /**
     * @return Represents the source type (parameter) that ultimately identifies the schema object reference type.
     */
    String sourceType();

    /**
     *
     * @param parameterName Name of the parameter used
     * @return boolean value that says whether the parameter was used
     */
    boolean uses(String parameterName);

    /**
     * Builder interface for the ResouceGeneratorMetadata class.
     */
    public interface Builder {
        /**
         *
         * @param allowedOrigins The caller-supplied allowed origins
         * @return the Builder
         */
        Builder allowedOrigins(String... allowedOrigins);

        /**
         *
         * @param parameters The parameters to add
         * @return the Builder
         */
        Builder add(Iterable<ResourceGeneratorParameter> parameters);

        /**
         *
         * @param parameter The parameter to add
         * @return the Builder
         */
        Builder add(ResourceGeneratorParameter parameter);

        /**
         *
         * @return the ResourceGeneratorMetadata object based on the added elements.
         */
        ResourceGeneratorMetadata build();

        /**
         *
         * @param content Object containing the String content.
         * @return the Builder
         */
        Builder content(CharSequence content);

        /**
         *
         * @param contentHandler Object containing the handler content.
         * @return the Builder
         */
        Builder content(ResourceHandlerContent contentHandler);

        /**
         *
         * @param editable Permit the (table) resource to be modifiable
         * @return the Builder
         */
        Builder editable(boolean editable);

        /**
         *
         * @param etag An optional specific ETag to associate with the resource.
         * @return the Builder
         */
        Builder etag(String etag);

        /**
         *
         * @param page The pagination limit.
         * @param paginationStrategy Instance of pagination used
         * @return the Builder
         */
        Builder pagination(int page, PaginationStrategy paginationStrategy);

        /**
         *
         * @param pagination Current metadata used for pagination
         * @return the Builder
         */
        Builder pagination(PaginationMetadata pagination);

        /**
         * @param pattern The specific resource URI path for a template
         * @return the Builder
         */
        Builder pattern(RoutePattern pattern);

        /**
         *
         * @param parameterName Name of the (table) parameter to remove
         * @return the Builder
         */
        Builder remove(String parameterName);

        /**
         *
         * @param sourceType Name of the resource object (i.e. table, view, procedure, package)
         * @return the Builder
         */
        Builder sourceType(String sourceType);
    }
}
