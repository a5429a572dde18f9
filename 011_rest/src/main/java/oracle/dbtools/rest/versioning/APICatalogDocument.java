package oracle.dbtools.rest.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One document of an {@link APICatalog}: its catalog name, the alias it is served under, its media
 * type, the class path resource holding it, and the API versions it describes (from
 * {@code introducedSince}, up to but not including {@code removedSince}).
 */
public final class APICatalogDocument
{
    private final String alias;

    /**
     * Versions are kept as the strings read and are not parsed here. The range is half-open:
     * introducedSince 2 with removedSince 3 describes version 2 but not 3.
     */
    private final String introducedSince;

    private final String mediaType;

    private final String name;

    private final String path;

    private final String removedSince;

    /**
     * Every field is optional. A missing field stays null, except alias, which falls back to name.
     */
    @JsonCreator
    private APICatalogDocument(@JsonProperty("name") final String name, @JsonProperty("alias") final String alias,
            @JsonProperty("mediaType") final String mediaType, @JsonProperty("path") final String path,
            @JsonProperty("introducedSince") final String introducedSince,
            @JsonProperty("removedSince") final String removedSince)
    {
        this.name = name;
        // Without an alias the document is served under its name.
        this.alias = alias == null ? name : alias;
        this.mediaType = mediaType;
        this.path = path;
        this.introducedSince = introducedSince;
        this.removedSince = removedSince;
    }

    /**
     * @return the last path segment the document is served under
     */
    public String alias()
    {
        // Equals name when the descriptor gives no alias, so it is null only if both are missing.
        return this.alias;
    }

    /**
     * @return the first version described, or null
     */
    public String introducedSinceVersionNumber()
    {
        return this.introducedSince;
    }

    /**
     * @return the media type of the document
     */
    public String mediaType()
    {
        return this.mediaType;
    }

    /**
     * @return the name of the document in the catalog
     */
    public String name()
    {
        return this.name;
    }

    /**
     * @return the class path resource holding the document
     */
    public String path()
    {
        return this.path;
    }

    /**
     * @return the first version no longer described, or null
     */
    public String removedSinceVersionNumber()
    {
        return this.removedSince;
    }
}
