package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;

/**
 * Decides which items of a collection are written, and may change the fields and links of the
 * items that are.
 */
public interface ItemFilter
{
    /**
     * @param item the fields of an item
     * @return true to leave the item out
     */
    boolean ignore(Map<String, Object> item);

    /**
     * @param item the fields of an item
     * @return the fields to write, or null to write the item's fields unchanged
     */
    Map<String, Object> filterColumns(Map<String, Object> item);

    /**
     * @param links the links of an item
     * @return the links to write, or null to write the item's links unchanged
     */
    HyperlinkSet filterLinks(HyperlinkSet links);
}
