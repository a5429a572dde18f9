package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * Generator metadata of a resource built on a REST enabled database object (a table, view or
 * program): the object's name, kind and alias, and its members.
 */
public interface JDBCObjectGeneratorMetadata extends JDBCResourceGeneratorMetadata
{
    /**
     * @return the alias of the object, or its name when it has none
     */
    String alias();

    /**
     * @return the alias of the object as set, or null
     */
    String aliasing();

    /**
     * @return the members of the object: columns or arguments
     */
    Iterable<? extends JDBCObjectGeneratorMember> members();

    /**
     * Narrowed so a modified copy keeps the object setters: aliasing, objectName and objectType.
     */
    @Override
    Builder modify();

    /**
     * @return the name of the database object
     */
    String objectName();

    /**
     * @return the kind of the database object
     */
    JDBCObjectType objectType();

    /**
     * Builds a {@link JDBCObjectGeneratorMetadata}.
     */
    interface Builder extends JDBCResourceGeneratorMetadata.Builder
    {
        /**
         * These overrides only narrow the return type to this Builder. Chains that begin with a
         * setter inherited from the resource metadata builder can then still reach aliasing(),
         * objectName() and objectType(). Subinterfaces narrow them again for their own setters.
         */
        @Override
        Builder add(Iterable<ResourceGeneratorParameter> parameters);

        @Override
        Builder add(ResourceGeneratorParameter parameter);

        /**
         * Sets the alias of the object used in URIs and JSON.
         */
        Builder aliasing(String aliasing);

        @Override
        Builder allowedOrigins(String... allowedOrigins);

        @Override
        Builder content(CharSequence content);

        @Override
        Builder content(ResourceHandlerContent contentHandler);

        @Override
        Builder editable(boolean editable);

        @Override
        Builder etag(String etag);

        @Override
        Builder hasMetadata(boolean hasMetadata);

        @Override
        Builder ignoredFields(Iterable<String> ignoredFields);

        @Override
        Builder includeKeyFields(boolean includeKeyFields);

        @Override
        Builder keyFields(Iterable<String> keyFields);

        /**
         * Sets the name of the database object.
         */
        Builder objectName(String objectName);

        /**
         * Sets the kind of the database object.
         */
        Builder objectType(JDBCObjectType objectType);

        @Override
        Builder pagination(int limit, PaginationStrategy strategy);

        @Override
        Builder pagination(PaginationMetadata pagination);

        @Override
        Builder pattern(RoutePattern pattern);

        /**
         * Removes by name a parameter given through add.
         */
        @Override
        Builder remove(String parameterName);

        @Override
        Builder sourceType(String sourceType);

        /**
         * Narrowed so build() yields object metadata without a cast.
         */
        @Override
        JDBCObjectGeneratorMetadata build();
    }
}
