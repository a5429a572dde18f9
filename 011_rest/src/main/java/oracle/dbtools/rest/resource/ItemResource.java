package oracle.dbtools.rest.resource;

/**
 * Describes a resource that is a single object.
 *
 * @param <T> the type of the object rendered
 */
public interface ItemResource<T> extends Resource<T>
{
    /**
     * Fluent interface for configuring an ItemResource.
     */
    interface Builder extends Resource.Builder
    {
    }

    /**
     * @return a builder for configuring how this resource is rendered
     */
    Builder modify();
}
