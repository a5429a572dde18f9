package oracle.dbtools.rest.metadata.catalog;

/**
 * The locations of the catalogs of a schema's REST services, relative to the root the request was
 * mapped to (the {@code ^/} prefix, which {@code UriRequest.resolveLocation} resolves against that
 * root). Service paths are route patterns such as {@code /emp/}; the metadata of an item of a
 * collection is at the collection's path followed by {@code item}.
 */
public class CatalogHyperlinks
{
    /**
     * The last segment of the path of an item's metadata.
     */
    static final String ITEM = "item";

    private static final String METADATA_CATALOG = "^/metadata-catalog/";

    private static final String OPEN_API_CATALOG = "^/open-api-catalog/";

    private static final String ROOT = "^/";

    /**
     * @param path the path of a service
     * @return the location of the service itself
     */
    public String describes(final String path)
    {
        // For example /emp/ gives ^/emp/, and null gives ^/.
        return ROOT + relative(path);
    }

    /**
     * @param path the path of a metadata catalog entry
     * @return the path of the collection whose item the entry describes (ending in {@code /}), or
     *         null when the path is not that of an item's metadata
     */
    public String isItemMetadata(final String path)
    {
        // The slash is required, so a path such as /myitem is not taken as an item's metadata.
        if (path == null || !path.endsWith("/" + ITEM))
        {
            return null;
        }
        // The trailing slash is kept: /emp/item gives /emp/.
        return path.substring(0, path.length() - ITEM.length());
    }

    /**
     * @return the location of the metadata catalog
     */
    public String metadataCatalog()
    {
        return METADATA_CATALOG;
    }

    /**
     * @param path the path of a service; for an item, the path of its collection
     * @param isItem true for the metadata of an item of the collection
     * @return the location of the service's metadata
     */
    public String metadataCatalog(final String path, final boolean isItem)
    {
        final String relative = relative(path);
        if (!isItem)
        {
            return METADATA_CATALOG + relative;
        }
        // A slash is added only when missing. Both emp and emp/ give ^/metadata-catalog/emp/item,
        // and an empty path gives ^/metadata-catalog/item.
        return METADATA_CATALOG + (relative.isEmpty() || relative.endsWith("/") ? relative : relative + "/") + ITEM;
    }

    /**
     * @param basePath the base path of a module
     * @return the location of the module's OpenAPI document
     */
    public String openApiCatalog(final String basePath)
    {
        final String relative = relative(basePath);
        // Ends in a slash unless empty: /hr/ and hr both give ^/open-api-catalog/hr/, and null
        // gives ^/open-api-catalog/.
        return OPEN_API_CATALOG + (relative.isEmpty() || relative.endsWith("/") ? relative : relative + "/");
    }

    /**
     * @return the path without its leading slashes, never null
     */
    static String relative(final String path)
    {
        if (path == null)
        {
            return "";
        }
        int start = 0;
        // Every leading slash goes, so //emp/ gives emp/ and the prefix never becomes ^//.
        while (start < path.length() && path.charAt(start) == '/')
        {
            start++;
        }
        return path.substring(start);
    }
}
