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

    /**
     * @param item the fields of an item
     * @param column the name of a field, matched ignoring case when no field has exactly that name
     * @return the text of the field, or null when it is missing or null
     */
    static String text(final Map<String, Object> item, final String column)
    {
        // A key whose value is null also falls back to the case-insensitive scan.
        Object value = item.get(column);
        if (value == null)
        {
            // The first entry in iteration order whose key matches ignoring case wins; for
            // example, ID or Id is found for id.
            for (final Map.Entry<String, Object> entry : item.entrySet())
            {
                if (column.equalsIgnoreCase(entry.getKey()))
                {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return value == null ? null : value.toString();
    }
}
