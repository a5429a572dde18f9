package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.rest.metadata.catalog.CatalogHyperlinks;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;

/**
 * Shows a module of the OpenAPI catalog as its name and a link to its OpenAPI document. Rows carry
 * the module's {@code name} and {@code base_path}; a row without a base path has no document and is
 * left out.
 */
public class SwaggerResource implements ItemFilter
{
    private static final String CANONICAL = "canonical";

    private final CatalogHyperlinks links = new CatalogHyperlinks();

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
        // The name is written as given, null included.
        columns.put("name", ItemFilter.text(item, "name"));
        // Rows without a base path are dropped by ignore. For example, /hr/ gives
        // ^/open-api-catalog/hr/.
        columns.put("$" + CANONICAL, this.links.openApiCatalog(ItemFilter.text(item, "base_path")));
        return columns;
    }

    @Override
    public HyperlinkSet filterLinks(final HyperlinkSet links)
    {
        final HyperlinkSet.Builder filtered = Hyperlinks.setBuilder();
        for (final Hyperlink link : links.values())
        {
            // Only canonical links are retyped, to the OpenAPI JSON media type, because they point
            // at an OpenAPI document.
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
}
