package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Generator metadata of a handler whose rows come from JDBC, with the settings that shape the JSON
 * written for them: whether a metadata link is given, which columns are left out, and which columns
 * identify an item.
 */
public interface JDBCResourceGeneratorMetadata extends ResourceGeneratorMetadata
{
    /**
     * @return true if the resource has a metadata catalog entry to link to
     */
    boolean hasMetadata();

    /**
     * @return the columns left out of the JSON
     */
    Set<String> ignoredFields();

    /**
     * @return true if the key columns are written as item fields too
     */
    boolean includeKeyFields();

    /**
     * @return the columns that identify an item
     */
    Set<String> keyFields();

    /**
     * Narrows the builder type so a copy can be changed with the JDBC settings as well as the
     * common ones.
     */
    @Override
    JDBCResourceGeneratorMetadata.Builder modify();

    /**
     * Builds a {@link JDBCResourceGeneratorMetadata}.
     */
    interface Builder extends ResourceGeneratorMetadata.Builder
    {
        @Override
        JDBCResourceGeneratorMetadata build();

        /**
         * Sets whether a metadata catalog link is given.
         */
        Builder hasMetadata(boolean hasMetadata);

        /**
         * Adds to the columns left out of the JSON.
         */
        Builder ignoredFields(Iterable<String> ignoredFields);

        /**
         * When false, the key columns still identify the item but are left out of its fields.
         */
        Builder includeKeyFields(boolean includeKeyFields);

        /**
         * Adds to the columns that identify an item.
         */
        Builder keyFields(Iterable<String> keyFields);
    }
}
