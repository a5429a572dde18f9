package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;

/**
 * Shows a module of the OpenAPI catalog as its name and a link to its OpenAPI document. Rows carry
 * the module's {@code name} and {@code base_path}; a row without a base path has no document and is
 * left out.
 */
public class SwaggerResource implements ItemFilter
{
    private static final String CANONICAL = "canonical";

    private static final String OPEN_API_CATALOG = "^/open-api-catalog/";

    /**
     * A filter for the rows of the OpenAPI catalog query.
     */
    public SwaggerResource()
    {
    }

    @Override
    public Map<String, Object> filterColumns(final Map<String, Object> item)
    {
        final Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("name", ItemFilter.text(item, "name"));
        columns.put("$" + CANONICAL, location(ItemFilter.text(item, "base_path")));
        return columns;
    }

    @Override
    public HyperlinkSet filterLinks(final HyperlinkSet links)
    {
        final HyperlinkSet.Builder filtered = Hyperlinks.setBuilder();
        for (final Hyperlink link : links.values())
        {
            if (CANONICAL.equals(link.rel()))
            {
                filtered.add(link.modify().mediaType(ContentTypes.OPEN_API_JSON.mediaType()).build());
            }
            else
            {
                filtered.add(link);
            }
        }
        return filtered.build();
    }

    @Override
    public boolean ignore(final Map<String, Object> item)
    {
        return ItemFilter.text(item, "base_path") == null;
    }

    /**
     * @return the location of the OpenAPI document of a module with the given base path: the
     *         catalog location followed by the base path, ending in a slash
     */
    static String location(final String basePath)
    {
        int start = 0;
        while (start < basePath.length() && basePath.charAt(start) == '/')
        {
            start++;
        }
        final String relative = basePath.substring(start);
        return OPEN_API_CATALOG + (relative.isEmpty() || relative.endsWith("/") ? relative : relative + "/");
    }
}
