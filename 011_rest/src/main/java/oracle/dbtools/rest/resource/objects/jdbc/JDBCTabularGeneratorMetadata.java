package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * Generator metadata of a resource built on a REST enabled table or view: its columns, split into
 * the key columns that identify a row and the others.
 */
public interface JDBCTabularGeneratorMetadata extends JDBCObjectGeneratorMetadata
{
    /**
     * A column of the table or view.
     */
    interface Column extends JDBCObjectGeneratorMember
    {
        /**
         * Narrowed so a changed copy of a column keeps a builder that builds a Column.
         */
        @Override
        Column.Builder modify();

        /**
         * Builds a {@link Column}.
         */
        interface Builder extends JDBCObjectGeneratorMember.Builder
        {
            /**
             * These overrides only narrow the return type, so a chain of setters ends in build()
             * returning a Column.
             */
            @Override
            Builder aliasing(String aliasing);

            @Override
            Column build();

            @Override
            Builder name(String name);

            @Override
            Builder type(Class<?> type);

            /**
             * A database type makes the Java type Object. A later type(Class) clears the database
             * type again.
             */
            @Override
            Builder type(DataType datatype);
        }
    }

    /**
     * @return the JSON alias of each column, by column name
     */
    Map<String, String> columnAliasing();

    /**
     * @return all columns, in table order
     */
    Set<Column> columns();

    /**
     * @return the columns of the primary key
     */
    Set<Column> keyColumns();

    /**
     * Narrowed to Column so code walking the members of a table or view needs no cast. Those
     * members are table or view columns, never program arguments.
     */
    @Override
    Iterable<? extends Column> members();

    /**
     * Narrowed so a modified copy can still add columns.
     */
    @Override
    Builder modify();

    /**
     * @return the columns outside the primary key
     */
    Set<Column> nonKeyColumns();

    /**
     * Builds a {@link JDBCTabularGeneratorMetadata}.
     */
    interface Builder extends JDBCObjectGeneratorMetadata.Builder
    {
        /**
         * Adds a column.
         */
        Builder column(Column column);

        /**
         * Adds a column typed by a Java type only.
         * @deprecated build the column with {@link JDBCTabularGeneratorMetadataImpl#columnBuilder()}
         */
        @Deprecated
        Builder column(String column, Class<?> type);

        /**
         * Adds columns.
         */
        Builder columns(Iterable<Column> columns);

        /**
         * These overrides only narrow the return type to this Builder. A chain that starts with an
         * inherited setter can then still reach column() and columns().
         */
        @Override
        Builder add(Iterable<ResourceGeneratorParameter> parameters);

        @Override
        Builder add(ResourceGeneratorParameter parameter);

        @Override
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

        @Override
        Builder objectName(String objectName);

        @Override
        Builder objectType(JDBCObjectType objectType);

        @Override
        Builder pagination(int limit, PaginationStrategy strategy);

        @Override
        Builder pagination(PaginationMetadata pagination);

        @Override
        Builder pattern(RoutePattern pattern);

        @Override
        Builder remove(String parameterName);

        @Override
        Builder sourceType(String sourceType);

        /**
         * Narrowed so build() yields tabular metadata without a cast.
         */
        @Override
        JDBCTabularGeneratorMetadata build();
    }
}
