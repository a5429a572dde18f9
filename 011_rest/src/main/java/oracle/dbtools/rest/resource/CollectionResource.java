package oracle.dbtools.rest.resource;

/**
 * Describes a resource that is a collection of objects of a similar type.
 *
 * @param <T>
 *            the type of objects in the collection
 */
public interface CollectionResource<T> extends Resource<T> {
    /**
     * Fluent interface (i.e. builder pattern) for configuring a CollectionResource.
     */
    public interface Builder extends Resource.Builder {
        /**
         * Defines whether the fields rendered should be editable
         */
        @Override
        Builder editable(boolean editable);

        /**
         * Defines the parent field of the resource
         */
        @Override
        Builder parent(String parent);

        /**
         * Defines whether or not this resource has metadata
         */
        @Override
        Builder hasMetadata(boolean hasMetadata);

        /**
         * List of fields to ignore
         */
        @Override
        Builder ignoreFields(String... fields);

        /**
         * List of fields to ignore
         */
        @Override
        Builder ignoreFields(Iterable<String> fields);

        /**
         * Defines whether or not this resource should include key fields in its response
         */
        @Override
        Builder includeKeyFields(boolean includeKeyFields);

        /**
         * List of fields to mark as keys
         */
        @Override
        Builder keyFields(String... fields);

        /**
         * List of fields to mark as keys
         */
        @Override
        Builder keyFields(Iterable<String> fields);

    }

    /**
     * Create a builder for configuring how this CollectionResource will be rendered
     *
     * @return CollectionResource.Builder
     */
    Builder modify();
}
