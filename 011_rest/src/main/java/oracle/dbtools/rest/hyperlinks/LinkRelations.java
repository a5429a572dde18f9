/*
 * Holds the relation names used in the rel property of hypermedia links as shared string
 * constants, so every link writer uses one spelling; interface fields are implicitly public,
 * static and final.
 */
package oracle.dbtools.rest.hyperlinks;

/*
 * Definitions of the link relations (link types)
 */
public interface LinkRelations {
    String SELF = "self";

    String EDIT = "edit";

    String FIRST = "first";

    String PREV = "prev";

    String NEXT = "next";

    String COLLECTION = "collection";

    String DESCRIBES = "describes";

    String DESCRIBED_BY = "describedby";

    String CURRENT = "current";

    String CANONICAL = "canonical";

    String PREDECESSOR_VERSION = "predecessor-version";

    String SUCCESSOR_VERSION = "successor-version";

    String RELATED = "related";
}
