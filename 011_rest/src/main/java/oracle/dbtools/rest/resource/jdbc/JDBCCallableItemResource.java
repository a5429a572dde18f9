/*
 * Declares the item resource whose fields are the values of a database call's outbound parameters,
 * with a builder whose every setter returns this narrower Builder, so chained calls keep its type
 * until build yields the callable item resource.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.ItemResource;

/**
 * Item resource made from the outbound parameters of a database call.
 */
public interface JDBCCallableItemResource extends ItemResource<ParameterResult>
{
    /**
     * Builder of a {@link JDBCCallableItemResource}.
     */
    interface Builder extends ItemResource.Builder
    {
        JDBCCallableItemResource build();

        @Override
        Builder editable(boolean editable);

        @Override
        Builder hasMetadata(boolean hasMetadata);

        @Override
        Builder ignoreFields(Iterable<String> fields);

        @Override
        Builder ignoreFields(String... fields);

        @Override
        Builder includeKeyFields(boolean includeKeyFields);

        /**
         * The one setter not inherited from the parent builder; it sets the filter that may drop
         * the item or replace its fields and links.
         */
        Builder itemFilter(ItemFilter itemFilter);

        @Override
        Builder keyFields(Iterable<String> fields);

        @Override
        Builder keyFields(String... fields);

        @Override
        Builder parent(String path);
    }

    @Override
    Builder modify();
}
