package oracle.dbtools.rest.resource;

/**
 * Whether a resource is a collection of items or a single item.
 */
public enum ResourceType
{
    /**
     * COLLECTION is declared first, so its ordinal is 0 and it sorts before ITEM.
     */
    COLLECTION, ITEM
}
