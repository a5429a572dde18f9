package oracle.dbtools.http.versioning;

/**
 * A document describing an API version (for example its OpenAPI description), listed in the
 * version's metadata catalog and read from the class path.
 */
public interface MetadataDocument
{
    /**
     * @return the last path segment the document is served under, below the metadata catalog
     */
    String alias();

    /**
     * @return the first API version the document describes
     */
    APIVersion introducedSince();

    /**
     * @return the media type of the document
     */
    String mediaType();

    /**
     * @return the name of the document in the catalog
     */
    String name();

    /**
     * @return the class path resource holding the document
     */
    String path();
}
