package oracle.dbtools.rest.metadata.catalog;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.rest.resource.jdbc.ItemFilter;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Shows a service of the metadata catalog as its name and links: the service it describes, its
 * metadata, and the OpenAPI document of its module. Rows carry the service's {@code base_path} and
 * {@code pattern} (and {@code name} when known). Only concrete services are listed: a service
 * whose path has parameters or a glob names no single resource.
 */
public class ConcreteResource implements ItemFilter
{
    private static final String ALTERNATE = "alternate";

    private static final String CANONICAL = "canonical";

    private static final String DESCRIBES = "describes";

    private final CatalogHyperlinks links = new CatalogHyperlinks();

    private final ResourceModulePatterns routes;

    /**
     * @param routes turns a base path and pattern into the service's path
     */
    public ConcreteResource(final ResourceModulePatterns routes)
    {
        this.routes = routes;
    }

    @Override
    public Map<String, Object> filterColumns(final Map<String, Object> item)
    {
        final String basePath = ItemFilter.text(item, "base_path");
        final String path = this.path(item);
        final Map<String, Object> columns = new LinkedHashMap<>();
        final String name = ItemFilter.text(item, "name");
        // Falls back to the service path when the row has no name. When both are missing, the name
        // is null.
        columns.put("name", name != null ? name : path);
        // Rows without a path are dropped by ignore, so this check only matters for direct calls.
        if (path != null)
        {
            // These column names are $ plus the relation names that filterLinks matches, so a
            // renamed relation must change in both places.
            columns.put("$" + DESCRIBES, this.links.describes(path));
            columns.put("$" + CANONICAL, this.links.metadataCatalog(path, false));
            // Uses only the base path, so all services of one module point at the module's single
            // OpenAPI document.
            columns.put("$" + ALTERNATE, this.links.openApiCatalog(basePath));
        }
        return columns;
    }

    @Override
    public HyperlinkSet filterLinks(final HyperlinkSet links)
    {
        final HyperlinkSet.Builder filtered = Hyperlinks.setBuilder();
        for (final Hyperlink link : links.values())
        {
            // Canonical links get the JSON media type and alternate links the OpenAPI JSON type.
            // Any other link is kept as it is.
            if (CANONICAL.equals(link.rel()))
            {
                filtered.add(link.modify().mediaType(ContentTypes.JSON.mediaType()).build());
            }
            else if (ALTERNATE.equals(link.rel()))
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
        final String path = this.path(item);
        return path == null || !isConcrete(path);
    }

    /**
     * @return the path of the service of a row, or null when the row has no base path or pattern
     */
    private String path(final Map<String, Object> item)
    {
        final String basePath = ItemFilter.text(item, "base_path");
        final String pattern = ItemFilter.text(item, "pattern");
        // A row with only one of base path and pattern still gets a path.
        if (basePath == null && pattern == null)
        {
            return null;
        }
        return this.routes.servicePattern(basePath, pattern).toString();
    }

    /**
     * @return true when the path has no parameter ({@code :name} or {@code {name}}) and no glob
     */
    static boolean isConcrete(final String path)
    {
        return path.indexOf(':') < 0 && path.indexOf('{') < 0 && path.indexOf('*') < 0;
    }
}
