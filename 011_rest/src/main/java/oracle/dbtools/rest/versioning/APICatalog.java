package oracle.dbtools.rest.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The {@code api-catalog} of an API descriptor: the metadata documents the API may list in the
 * metadata catalog of each of its versions. Read from JSON such as
 * {@code {"documents": [{"name": ..., "alias": ..., "mediaType": ..., "path": ..., "introducedSince": ...}]}}.
 */
public final class APICatalog
{
    private final List<APICatalogDocument> documents;

    /**
     * Jackson calls this constructor with the JSON documents array.
     */
    @JsonCreator
    private APICatalog(@JsonProperty("documents") final List<APICatalogDocument> documents)
    {
        // A missing documents field gives an empty list, never null. A given list is wrapped, not
        // copied.
        this.documents = documents == null ? Collections.<APICatalogDocument>emptyList()
                : Collections.unmodifiableList(documents);
    }

    /**
     * @return the documents, in descriptor order
     */
    public List<APICatalogDocument> documents()
    {
        return this.documents;
    }
}
